/*
 * Builds cost-domain groups for transfer bills 801 and 802 with CostDomainGroupHelper and checks
 * the group row and the sort result. Inserting yields one group whose source and target keys
 * differ only in the lot, L1 against L2, with count 1. Its sort value is the id of a sort result
 * that lists L1 before L2. Deleting for the same bills brings the count back to 0 and empties
 * cal_sortresult.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本域成组：调出批次 L1 流向调入批次 L2，生成两个成本域、一条计数为 1 的成组关系，并排出 L1 在前的顺序
 */
public class CostDomainGroupHelperTest {

    @Test
    public void transferBetweenLotsLinksTwoCostDomains() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "group.json", "domain.json");
        new CostDomainGroupHelper().insertAndUpdateCostDomainGroup(new HashSet<>(Arrays.asList(801L, 802L)), null);

        DynamicObject group = QueryServiceHelper.queryOne("cal_costdomaingroup", "sdimensionkey, tdimensionkey, count, sort", null);
        // The key parts are joined by underscores and end with one; the lot is the last part
        // before that final underscore.
        assertEquals("400_1100_1001_L1_", group.getString("sdimensionkey"));
        assertEquals("400_1100_1001_L2_", group.getString("tdimensionkey"));
        assertEquals(1L, group.getLong("count"));
        DynamicObjectCollection sorted = QueryServiceHelper.query("cal_sortresult", "entryentity.lot, sortlistid", null, "entryentity.seq");
        assertEquals("L1", sorted.get(0).getString("entryentity.lot"));
        assertEquals("L2", sorted.get(1).getString("entryentity.lot"));
        // The group's sort field holds the sortlistid of the result that ranks L1 first.
        assertEquals(group.getLong("sort"), sorted.get(0).getLong("sortlistid"));
    }

    @Test
    public void removingTheBillEmptiesTheGroupAndItsSort() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "group.json", "domain.json");
        CostDomainGroupHelper helper = new CostDomainGroupHelper();
        helper.insertAndUpdateCostDomainGroup(new HashSet<>(Arrays.asList(801L, 802L)), null);
        // Deletion keeps the group row with its count reduced to 0, and its sort result is
        // removed.
        helper.deleteAndUpdateCostDomainGroup(new HashSet<>(Arrays.asList(801L, 802L)));

        assertEquals(0L, QueryServiceHelper.queryOne("cal_costdomaingroup", "count", null).getLong("count"));
        assertEquals(0, QueryServiceHelper.query("cal_sortresult", "id", null).size());
    }
}
