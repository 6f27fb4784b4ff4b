/*
 * Builds one cost-domain group for cal bills 801 and 802. It then seeds a completed group record
 * that has no booking date and runs the full rebuild twice, the second time with the rebuild size
 * parameter at "0". Each rebuild must leave no group rows.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 成本域成组关系的全部重建：组内记录都没有记账日期时，分批与不分批的重建都清空原有的成组关系
 */
public class CostDomainGroupRebuildTest {

    @Test
    public void fullRebuildOfGroupsWithoutBookedRecordsLeavesNoRelation() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "group.json", "domain.json");
        CostDomainGroupHelper helper = new CostDomainGroupHelper();
        // The null second argument is part of the call under test. The assertion below needs
        // exactly one resulting group row.
        helper.insertAndUpdateCostDomainGroup(new HashSet<>(Arrays.asList(801L, 802L)), null);
        assertEquals(1, QueryServiceHelper.query("cal_costdomaingroup", "id", null).size());
        // Record 850 has a period and quantity for bill 801 but no bookdate field, which gives the
        // no-booked-records case.
        Runner.seed("{\"cal_account_grouprecord\":[{\"id\":850,\"iscompleted\":true,\"entryentity\":[{\"type\":\"0\",\"costaccount\":400,"
                + "\"calbillid\":801,\"calentryid\":8011,\"costrecordentryid\":8111,\"period\":202401,\"material\":1001,\"baseqty\":10}]}]}");

        helper.rebuildCostDomainGroup();
        assertEquals(0, QueryServiceHelper.query("cal_costdomaingroup", "id", null).size());
        // Changing the rebuild size parameter to "0" sends the rebuild through its other mode, so
        // batched and unbatched runs are both checked against an empty result.
        CalDbParamServiceHelper.updateParam(CalDbParamConstant.REBUILD_DOMAIN_SIZE, "0", null);
        helper.rebuildCostDomainGroup();
        assertEquals(0, QueryServiceHelper.query("cal_costdomaingroup", "id", null).size());
    }
}
