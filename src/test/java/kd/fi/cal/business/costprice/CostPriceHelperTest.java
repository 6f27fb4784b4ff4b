/*
 * Calls getPriceFromCostRecordEntryIds for entry 3000008831 with null for the last two arguments
 * and checks the unit actual cost. One filter selects by price object and entity; the other
 * selects configuration PS05.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 旧版取价：按成本记录分录取价，取到最近入库的单位成本
 */
public class CostPriceHelperTest {

    @Test
    public void legacyLookupByCostRecordEntry() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        Map<Long, Map<String, Object>> prices = new CostPriceHelper().getPriceFromCostRecordEntryIds(
                Collections.singletonList(3000008831L), QFilter.of("priceobject = 'C' and entityobject = 'im_saloutbill'"), null, null);

        // The result is keyed by cost record entry id, and each entry maps field names to values.
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) prices.get(3000008831L).get("unitactualcost")));
    }

    @Test
    public void previousPeriodPriceInTheFirstPeriodFallsBackToTheLatestReceiptPrice() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json", "beforeperiod.json");
        // With beforeperiod.json seeded, configuration PS05 in the first period still yields 13.
        Map<Long, Map<String, Object>> prices = new CostPriceHelper().getPriceFromCostRecordEntryIds(
                Collections.singletonList(3000008831L), QFilter.of("number = 'PS05'"), null, null);

        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) prices.get(3000008831L).get("unitactualcost")));
    }
}
