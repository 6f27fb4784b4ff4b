/*
 * Groups outsourcing write-off record 940 with BillGroupWfRelationHelper and checks the single
 * group it returns and its cal_account_grouprecord rows. In entry-type order, source entry 83101
 * comes first with occupied quantity 5, followed by target entry 83201. Both rows are under group
 * value 9500.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按核销记录成组：委外核销记录把委外领料（源单）与委外入库（目标单）按委外订单分录成一组
 */
public class BillGroupWfRelationHelperTest {

    @Test
    public void outsourcingWriteOffGroupsIssueWithReceipt() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "wfgroup.json");
        // Loads the write-off record as a full entity, since the helper takes an array of loaded
        // objects.
        DynamicObject wf = BusinessDataServiceHelper.loadSingle(940L, "im_oswfrecord");
        List<DynamicObject> groups = new BillGroupWfRelationHelper().createRelations(new DynamicObject[] {wf});

        assertEquals(1, groups.size());
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_account_grouprecord",
                "groupvalue, entryentity.type, entryentity.calentryid, entryentity.occupiedqty", null, "entryentity.type");
        assertEquals("9500", rows.get(0).getString("groupvalue"));
        assertEquals(83101L, rows.get(0).getLong("entryentity.calentryid"));
        // compareTo makes the check ignore scale, so 5.00 and 5 are both accepted.
        assertEquals(0, rows.get(0).getBigDecimal("entryentity.occupiedqty").compareTo(new java.math.BigDecimal(5)));
        assertEquals(83201L, rows.get(1).getLong("entryentity.calentryid"));
    }
}
