/*
 * Runs calBalData4SettleAccount for id 401 with an empty set, then reads cal_balance_fifo_period
 * rows for periods 202402 and 202401. This checks both the carried opening layer and the rows left
 * in the earlier period.
 */
package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 结账时先进先出（月末）余额：上期结存 5 件 35 元的批次成为本期期初，本期不再有的旧期初删除
 */
public class FIFOPeriodDataCalculateTest {

    @Test
    public void settleCarriesLastPeriodLayersIntoTheOpening() throws Exception {
        CalcTestData.seed("base.json", "fifoperiod.json");
        new FIFOPeriodDataCalculate(401L, Collections.emptySet()).calBalData4SettleAccount();

        // Rows of period 202402 are the new period's opening layers.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_balance_fifo_period", "billentryid,beginqty,begincost,beginunitcost",
                new QFilter("period", "=", 202402L).toArray());
        // Exactly one row is expected, so no older opening row that is absent this period
        // survives.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // The begin unit cost is 35 / 5 = 7.
        assertEquals("1102 5 35 7", row.getLong("billentryid") + " " + CalcTestData.plain(row.getBigDecimal("beginqty")) + " "
                + CalcTestData.plain(row.getBigDecimal("begincost")) + " " + CalcTestData.plain(row.getBigDecimal("beginunitcost")));
        // The two rows of period 202401 stay in place after settling.
        assertEquals(2, QueryServiceHelper.query("cal_balance_fifo_period", "id", new QFilter("period", "=", 202401L).toArray()).size());
    }
}
