/*
 * Builds a CostPrice4SyncBillHelper for sale-outbound bill 983 on organisation 100 and date
 * 2024-01-20, then reads its prices. It writes them back with two maps keyed by entry 3000008831
 * and checks the entry's unit cost, amount and cost-element detail.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 同步单据取价：销售出库单同步时取到最近入库价，回写成本记录分录的单位成本、金额与材料子要素明细
 */
public class CostPrice4SyncBillHelperTest {

    @Test
    public void syncedOutboundBillIsPricedAndWrittenBack() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        Set<Long> bills = Collections.singleton(983L);
        CostPrice4SyncBillHelper helper = new CostPrice4SyncBillHelper("im_saloutbill", "billentry", bills,
                Collections.singleton(100L), java.sql.Date.valueOf("2024-01-20"));
        // getCostPrice must run first; its result is passed into updateCostRecordCost.
        List<CostPriceResultInfo> infos = helper.getCostPrice();
        // With 4 in the BigDecimal map and a unit cost of 13, the amount is 4 × 13 = 52.
        helper.updateCostRecordCost(bills, Collections.singletonMap(3000008831L, new BigDecimal(4)),
                Collections.singletonMap(3000008831L, 2), infos);

        DynamicObject entry = QueryServiceHelper.queryOne("cal_costrecord_subentity",
                "entry.unitactualcost, entry.actualcost, entry.subentrycostelement.sub_actualcost as detail",
                new QFilter("entry.id", "=", 3000008831L).toArray());
        assertEquals(0, new BigDecimal("13").compareTo(entry.getBigDecimal("entry.unitactualcost")));
        assertEquals(0, new BigDecimal("52").compareTo(entry.getBigDecimal("entry.actualcost")));
        // The cost-element detail receives the full 52.
        assertEquals(0, new BigDecimal("52").compareTo(entry.getBigDecimal("detail")));
    }
}
