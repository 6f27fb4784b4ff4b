/*
 * Loads base and return-apply data, builds group relations for ids 801 and 802, and reads the
 * group records ordered by entry type. It expects one group with value "9101#", setting 700, not
 * completed. The group's entries point at calc entries 8011 and 8021, the second of type "1".
 */
package kd.fi.cal.plugin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;

/**
 * 退货申请插件成组：红字销售出库按退货申请单的上游销售出库分录与蓝字出库成一组
 */
public class ReturnApplyBillGroupPluginTest {

    @Test
    public void redSalOutGroupsWithTheSalOutOfItsReturnApply() throws Exception {
        for (String f : new String[] {"base.json", "retapply.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/" + f)), "UTF-8"));
        }
        new BillGroupRelationHelper().createRelations(QFilter.of("id in (801, 802)"));

        DynamicObjectCollection rows = QueryServiceHelper.query("cal_account_grouprecord",
                "iscompleted, groupvalue, groupsetting, entryentity.type, entryentity.calentryid", null, "entryentity.type");
        // The query returns one row per group record entry. The two rows are the two entries of
        // one group and share its header fields.
        assertEquals(2, rows.size());
        assertEquals("9101#", rows.get(0).getString("groupvalue"));
        assertEquals(700L, rows.get(0).getLong("groupsetting"));
        assertFalse(rows.get(0).getBoolean("iscompleted")); // 退 4 未冲完 10
        assertEquals(8011L, rows.get(0).getLong("entryentity.calentryid"));
        // Ordering by entryentity.type puts the 8011 entry first and the type "1" entry of 8021
        // second.
        assertEquals(8021L, rows.get(1).getLong("entryentity.calentryid"));
        assertEquals("1", rows.get(1).getString("entryentity.type"));
    }
}
