/*
 * Both tests build one request row through price(), keyed by 1L, and read back the price map that
 * getCostPriceFromMap4SCM returns under the same key. The second test adds beforeperiod.json and
 * asks for the other-outbound entity.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 供应链取价：销售出库按“最近入库价”取到物料最新一笔入库的单位成本，带本位币与基本单位
 */
public class CostPrice4SCMHelperTest {

    /** 组织 100 物料 1001 在 2024-01-20 的业务单据取价结果 */
    static Map<String, Object> price(String entity) {
        // The request row gives organisation, material, storage organisation, entity and booking
        // date; no cost account is given.
        Map<String, Object> row = new HashMap<>();
        row.put("calorg", 100L);
        row.put("material", 1001L);
        row.put("storageorgunit", 100L);
        row.put("entityobject", entity);
        row.put("bookdate", java.sql.Date.valueOf("2024-01-20"));
        Map<Object, Map<String, Object>> params = new HashMap<>();
        // The caller's key 1L is the key the result map is read by.
        params.put(1L, row);
        return new CostPrice4SCMHelper().getCostPriceFromMap4SCM(params).get(1L);
    }

    @Test
    public void scmGetsTheLatestReceiptPrice() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        Map<String, Object> price = price("im_saloutbill");
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) price.get("unitactualcost")));
        // Currency and unit come back as Long values (1 and 10).
        assertEquals(1L, price.get("currency"));
        assertEquals(10L, price.get("unit"));
    }

    @Test
    public void previousPeriodPriceInTheFirstPeriodFallsBackToTheLatestReceiptPrice() throws Exception {
        // With beforeperiod.json seeded, the other-outbound price in this first period still
        // resolves to 13.
        BillGroupRelationHelperTest.seed("base.json", "price.json", "beforeperiod.json");
        Map<String, Object> price = price("im_otheroutbill");
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) price.get("unitactualcost")));
    }
}
