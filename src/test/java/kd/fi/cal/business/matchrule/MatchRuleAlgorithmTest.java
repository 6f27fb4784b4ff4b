/*
 * Seeds the match-rule fixture and runs MatchRuleAlgorithm for rule 1800 in two ways. In the
 * first, a list of master bills is matched against candidate payable bills, and the result map
 * keys each entry to its matched entries. In the second, a single bill whose type differs from the
 * rule's master type is passed, and the result reports failure with a message. Each test reseeds
 * before loading bills.
 */
package kd.fi.cal.business.matchrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 匹配规则：采购入库分录按“供应商+物料”只匹配同供应商同物料的应付分录
 */
public class MatchRuleAlgorithmTest {

    @Test
    public void entriesMatchBySupplierAndMaterial() throws Exception {
        BillGroupRelationHelperTest.seed("matchrule.json");
        DynamicObject in = BusinessDataServiceHelper.loadSingle(1810L, "im_purinbill");
        List<DynamicObject> aps = Arrays.asList(BusinessDataServiceHelper.loadSingle(1820L, "ap_busbill"),
                BusinessDataServiceHelper.loadSingle(1821L, "ap_busbill"), BusinessDataServiceHelper.loadSingle(1822L, "ap_busbill"));
        // Three candidate payables are offered. Two purchase-in entries must each find exactly one
        // partner.
        MatchResult result = new MatchRuleAlgorithm(1800L).matchRules(Collections.singletonList(in), aps);

        assertEquals(2, result.getResultmap().size());
        for (Map.Entry<DynamicObject, List<DynamicObject>> match : result.getResultmap().entrySet()) {
            // Keys are entries, not bills: entry 18101 must match 18201, and the other entry must
            // match 18221. Any other pairing fails.
            long expected = match.getKey().getLong("id") == 18101L ? 18201L : 18221L;
            assertEquals(1, match.getValue().size());
            assertEquals(expected, match.getValue().get(0).getLong("id"));
        }
    }

    @Test
    public void billOfAnotherTypeIsRejected() throws Exception {
        BillGroupRelationHelperTest.seed("matchrule.json");
        DynamicObject ap = BusinessDataServiceHelper.loadSingle(1820L, "ap_busbill");
        // Passing the payable as the master bill gives a type mismatch. No exception is expected;
        // the failure is carried in the result.
        MatchResult result = new MatchRuleAlgorithm(1800L).matchRules(ap, Collections.singletonList(ap));

        assertEquals(false, result.isIssucess());
        assertEquals("主方单据类型“ap_busbill”与匹配规则的主方单据类型“im_purinbill”不匹配。", result.getErrormessage());
    }
}
