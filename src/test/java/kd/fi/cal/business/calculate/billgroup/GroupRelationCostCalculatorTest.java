/*
 * Calls GroupRelationCostCalculator.calculateCost for account 400, period 202401 and entry 2102,
 * after all group records are marked not completed. The result map is keyed as account|entry|cost
 * kind. Entry 2102 takes 2 of the 10 source units costing 100, so it gets 100 × 2 / 10 = 20
 * material cost and zero fee. Once source record 2001 is set to billstatus A, the map comes back
 * empty.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.fi.cal.business.calculate.CalcTestData;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成组成本分摊：未完成的成组按数量分摊源单成本，成品 2 件分得 10 件 100 元中的 20 元；源单（另一张单据）未审核时不分摊
 */
public class GroupRelationCostCalculatorTest {

    @Test
    public void openGroupApportionsBySourceQuantityOnceTheSourceIsAudited() throws Exception {
        CalcTestData.seed("base.json", "group.json");
        // This direct SQL on the costing route clears the completed flag of every group record, so
        // the group counts as open.
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_accountgrouprecord set fiscompleted = '0'");
        Map<String, BigDecimal> cost = GroupRelationCostCalculator.calculateCost(400L, 202401L, Collections.singleton(2102L));

        assertEquals(0, new BigDecimal("20").compareTo(cost.get("400|2102|materialcost")));
        assertEquals(0, BigDecimal.ZERO.compareTo(cost.get("400|2102|fee")));

        // Changes only the source record's status, so the empty map that follows comes from that
        // status alone.
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecord set fbillstatus = 'A' where fid = 2001");
        assertEquals(0, GroupRelationCostCalculator.calculateCost(400L, 202401L, Collections.singleton(2102L)).size());
    }
}
