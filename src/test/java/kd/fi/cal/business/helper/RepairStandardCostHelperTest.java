/*
 * Exercises RepairStandardCostHelper on the base and repair fixtures. It also provides DIMS, merge
 * and assertDiffBill, which NewRepairStandardCostHelperTest reuses with the same data. The test
 * reads the balance, fetches the material's standard cost for those rows, merges the two per
 * dimension and cost element, and passes both to createDiffBill before checking the saved
 * difference bill.
 */
package kd.fi.cal.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 标准成本修复：本期标准成本账户结存 15 件、标准成本 150，物料新标准单价 12，差 -30，生成并审核标准成本变更差异单
 */
public class RepairStandardCostHelperTest {

    /**
     * Comma-separated dimension list used by getMatCostInfoDataSet, createDiffBill and merge.
     * Editing it changes how merge groups rows.
     */
    static final String DIMS = "costaccount,calorg,material,storageorgunit,mversion,assist,lot,warehouse,location,baseunit,"
            + "invtype,invstatus,ownertype,owner,project,tracknumber,configuredcode";

    /** 余额与新标准单价按维度和成本要素汇成一行，交给生成差异单 */
    static DataSet merge(DataSet balance, DataSet standard) {
        // The balance is cut down to the standard set's columns so that union gets matching row
        // metadata. Grouping then sums quantity, standard cost and unit standard cost into one row
        // per dimension and cost element. Quantity 15 at the new unit cost 12 gives 180, against
        // the 150 held, which is the -30 difference.
        return balance.select(String.join(",", standard.getRowMeta().getFieldNames())).union(standard)
                .groupBy((DIMS + ",costelement,costsubelement").split(",")).max("id").sum("periodendqty")
                .sum("periodendstandardcost").sum("unitstandardcost").finish();
    }

    static void assertDiffBill() {
        // The filter is null, so the check depends on the seed yielding a single difference bill.
        DynamicObject bill = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "billno, billstatus, createtype, entryentity.material", null);
        assertEquals("CY-0001", bill.getString("billno"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("C1", bill.getString("createtype"));
        assertEquals(1001L, bill.getLong("entryentity.material"));
    }

    /**
     * Balance must show the old standard cost 150 before the difference bill is made. The same
     * steps are run as in the new-helper test.
     */
    @Test
    public void balanceAtOldStandardGetsAChangeDiffBill() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "repairstd.json");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(202401L, "bd_period");
        RepairStandardCostHelper helper = new RepairStandardCostHelper(100L);
        DataSet balance = helper.getBalanceDataSet(400L, period, null, null, null, 100L, "B", null, null);
        Row row = balance.copy().next();
        assertEquals(0, new BigDecimal("150").compareTo(row.getBigDecimal("periodendstandardcost")));
        DataSet standard = helper.getMatCostInfoDataSet(100L, null, period, 400L, null, "B", balance.copy(), DIMS);

        helper.createDiffBill(balance, merge(balance.copy(), standard), 100L, 400L, period.getDate("enddate"), DIMS);
        assertDiffBill();
    }
}
