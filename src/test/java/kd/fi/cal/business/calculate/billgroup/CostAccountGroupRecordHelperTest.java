/*
 * Turns business group record 860 into account-level group records through
 * refreshGroupRecordByBiz. Each resulting row keeps business record id 860 and cost account type
 * 300. In entry-type order, the entries point at cost record entries 8111 and 8121.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿级成组记录：由单据成组记录按账簿类型生成，分录指向成本记录分录
 */
public class CostAccountGroupRecordHelperTest {

    @Test
    public void bizGroupRecordBecomesAccountLevelRecord() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "group.json", "acctgroup.json");
        new CostAccountGroupRecordHelper().refreshGroupRecordByBiz(Collections.singleton(860L));

        DynamicObjectCollection rows = QueryServiceHelper.query("cal_account_grouprecord",
                "bizgrouprecordid, costaccounttype, entryentity.type, entryentity.costrecordentryid", null, "entryentity.type");
        // There are two rows, one per entry, with the source entry first.
        assertEquals(2, rows.size());
        assertEquals(860L, rows.get(0).getLong("bizgrouprecordid"));
        assertEquals(300L, rows.get(0).getLong("costaccounttype"));
        // Account-level entries carry a cost record entry id instead of the calculation entry id
        // used by bill groups.
        assertEquals(8111L, rows.get(0).getLong("entryentity.costrecordentryid"));
        assertEquals(8121L, rows.get(1).getLong("entryentity.costrecordentryid"));
    }
}
