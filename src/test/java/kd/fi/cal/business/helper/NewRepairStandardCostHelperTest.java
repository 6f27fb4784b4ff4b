/*
 * Runs the NewRepairStandardCostHelper steps in the order they depend on each other: read the
 * balance, look up the new standard cost for those rows, merge both with
 * RepairStandardCostHelperTest.merge, then createDiffBill. The saved bill is checked with the
 * shared assertDiffBill. copy() is taken wherever the balance is read before createDiffBill, so
 * the original set is left for that call.
 */
package kd.fi.cal.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 新标准成本修复：期初 10 件/100 加本期标准成本入库 5 件/50 得 15 件/150，按新标准单价 12 生成差异单
 */
public class NewRepairStandardCostHelperTest {

    @Test
    public void openingPlusCurrentReceiptsGetAChangeDiffBill() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "repairstd.json");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(202401L, "bd_period");
        NewRepairStandardCostHelper helper = new NewRepairStandardCostHelper(100L);
        DataSet balance = helper.getBalanceDataSet(400L, period, null, null, null, 100L, "B", null, null);
        Row row = balance.copy().next();
        assertEquals(0, new BigDecimal("15").compareTo(row.getBigDecimal("periodendqty")));
        assertEquals(0, new BigDecimal("150").compareTo(row.getBigDecimal("periodendstandardcost")));
        String dims = RepairStandardCostHelperTest.DIMS;
        // DIMS comes from RepairStandardCostHelperTest, so this helper, merge and createDiffBill
        // group on the same dimension list.
        DataSet standard = helper.getMatCostInfoDataSet(100L, null, period, 400L, null, "B", balance.copy(), dims);

        helper.createDiffBill(balance, RepairStandardCostHelperTest.merge(balance.copy(), standard), 100L, 400L, period.getDate("enddate"), dims);
        RepairStandardCostHelperTest.assertDiffBill();
    }
}
