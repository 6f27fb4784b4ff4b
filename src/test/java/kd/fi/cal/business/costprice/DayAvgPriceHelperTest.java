/*
 * Builds DayAvgPriceHelper for organisation 100, material 1001 and date 2024-01-10, with null as
 * the last argument. It reads the average under the key "org,material".
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 日均单价：期初结存加期初至估值日的收发与调整，(100+120-40+16)/(10+10-4) = 12.25；估值日之后的入库不计
 */
public class DayAvgPriceHelperTest {

    @Test
    public void averageUpToTheValuationDate() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "dayavg.json");
        BigDecimal price = new DayAvgPriceHelper(Collections.singleton(100L), java.sql.Date.valueOf("2024-01-10"),
                Collections.singleton(1001L), null).getDayAvgPrice().get("100,1001");

        // 236 / 16 = 12.25; a receipt after the valuation date would change both sums.
        assertEquals(0, new BigDecimal("12.25").compareTo(price));
    }
}
