/*
 * Loads base and fall-price data, then runs FallPriceExtractor asynchronously with the parameter
 * from FallPriceExtractorTest.param(2802L, 0, true). It reads the provision bill entries ordered
 * by expiry upper bound. The first row must hold 6 units requiring 36, which is 6 × 6. The second
 * row must require 4.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;
import kd.fi.cal.business.fallprice.FallPriceExtractor;
import kd.fi.cal.business.fallprice.FallPriceExtractorTest;

/**
 * 异步提取跌价准备：后台任务按保质期计提，30 天内过期的 6 件按可变现单价 6 计提 36，其余 4 件计提 4
 */
public class FallPriceExtractTaskTest {

    @Test
    public void asyncExtractionProvidesByShelfLife() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "fallprice.json");
        FallPriceExtractor extractor = new FallPriceExtractor();
        extractor.setFallPriceExtractParam(FallPriceExtractorTest.param(2802L, 0, true));
        // The assertions read the provision bill right after extractAsync returns, so they need
        // the extraction done by then.
        extractor.extractAsync();

        DynamicObjectCollection rows = QueryServiceHelper.query("cal_price_provbill",
                "entry.expirydateto, entry.baseQty, entry.requireamount", null, "entry.expirydateto");
        // compareTo is used instead of equals, so 6 and 6.00 match; BigDecimal.equals also
        // compares scale.
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("entry.baseQty")));
        assertEquals(0, new BigDecimal("36").compareTo(rows.get(0).getBigDecimal("entry.requireamount")));
        assertEquals(0, new BigDecimal("4").compareTo(rows.get(1).getBigDecimal("entry.requireamount")));
    }
}
