/*
 * Builds bill group records for transfer bills 801 and 802 with BillGroupRelationHelper and checks
 * cal_account_grouprecord. The first test expects one completed group with value 9011#, holding
 * source entry 8011 and target entry 8021 of type 1. The second test removes relations by target
 * bill 802 and expects no group record to remain. The public seed helper is shared by the other
 * billgroup and bizbillgroup tests.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 按单据成组设置成组：调入单按来源分录与调出单成一组，调出为源单、调入为目标单
 */
public class BillGroupRelationHelperTest {

    /**
     * Seeds the named files from src/test/resources/prices as UTF-8, in the order given.
     */
    public static void seed(String... files) throws Exception {
        for (String f : files) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/prices/" + f)), "UTF-8"));
        }
    }

    @Test
    public void transferOutAndInFormOneCompletedGroup() throws Exception {
        seed("base.json", "group.json");
        new BillGroupRelationHelper().createRelations(QFilter.of("id in (801, 802)"));

        // Each row is one group entry; ordering by entry type puts the source entry first.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_account_grouprecord",
                "iscompleted, groupvalue, entryentity.type, entryentity.calentryid", null, "entryentity.type");
        assertEquals(2, rows.size());
        DynamicObject src = rows.get(0);
        assertTrue(src.getBoolean("iscompleted"));
        assertEquals("9011#", src.getString("groupvalue"));
        assertEquals(8011L, src.getLong("entryentity.calentryid"));
        assertEquals(8021L, rows.get(1).getLong("entryentity.calentryid"));
        // Only the target row's type is checked, and it is 1.
        assertEquals("1", rows.get(1).getString("entryentity.type"));
    }

    @Test
    public void removingTheTargetBillDropsTheGroup() throws Exception {
        seed("base.json", "group.json");
        BillGroupRelationHelper helper = new BillGroupRelationHelper();
        helper.createRelations(QFilter.of("id in (801, 802)"));
        // Removing by target bill 802 alone drops the whole group, which leaves the table empty.
        helper.getAndRemoveRelations(Collections.<Object>singleton(802L), false);

        assertEquals(0, QueryServiceHelper.query("cal_account_grouprecord", "id", null).size());
    }
}
