/*
 * Both tests seed the price data through BillGroupRelationHelperTest.seed and call
 * getPriceAndUpdate with key 400 mapped to id 1001 and a scheme map for the material requisition
 * entity. They differ only in priceobject. Success is reported as the string "1" or "0" in the
 * result map, with a message on failure.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 返工取价：当期返工领料按返工取价配置取到最近入库价，标为已计算、来源 G，并记入余额
 */
public class CostPrice4CostRecordUpdateHelperTest {

    @Test
    public void reworkIssueIsPricedCalculatedAndPostedToBalance() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        Map<String, Object> scheme = new HashMap<>();
        scheme.put("entityobject", "im_materialreqoutbill");
        // With priceobject "C" a rework price configuration is found; the second test's "G" finds
        // none.
        scheme.put("priceobject", "C");
        Map<String, Object> result = new CostPrice4CostRecordUpdateHelper()
                .getPriceAndUpdate(Collections.singletonMap(400L, Collections.singleton(1001L)), scheme);

        assertEquals("1", result.get("success"));
        DynamicObject entry = QueryServiceHelper.queryOne("cal_costrecord", "entry.actualcost, entry.costpricesource, entry.iscalculated",
                new QFilter("entry.id", "=", 8841L).toArray());
        // compareTo ignores scale, so 26 and 26.00 both pass.
        assertEquals(0, new BigDecimal("26").compareTo(entry.getBigDecimal("entry.actualcost")));
        // Price source "G" marks where the price came from.
        assertEquals("G", entry.getString("entry.costpricesource"));
        assertEquals(true, entry.getBoolean("entry.iscalculated"));
        // The same 26 is posted to the balance's out cost.
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "baseqty_out, actualcost_out", null);
        assertEquals(0, new BigDecimal("26").compareTo(bal.getBigDecimal("actualcost_out")));
    }

    @Test
    public void missingReworkSchemeIsReported() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        Map<String, Object> scheme = new HashMap<>();
        scheme.put("entityobject", "im_materialreqoutbill");
        scheme.put("priceobject", "G");
        Map<String, Object> result = new CostPrice4CostRecordUpdateHelper()
                .getPriceAndUpdate(Collections.singletonMap(400L, Collections.singleton(1001L)), scheme);

        // A missing configuration is returned as "0" with a message instead of being thrown.
        assertEquals("0", result.get("success"));
        assertTrue(String.valueOf(result.get("msg")).contains("未找到可用的返工取价配置"), String.valueOf(result.get("msg")));
    }

}
