/*
 * Creates business group records for transfer inbound bill 962 with BizGroupRecordHelper, then
 * gets the account-level group records for the same bills from BizGroupRecordBuilder. Two bill ids
 * end up grouped. One completed record results, whose first entry, of type 0, is calculation entry
 * 87101 and whose second is 87201.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 业务成组记录：调拨入库单向库存应用请求成组，调出与调入形成业务成组记录，再构造出账簿级成组记录
 */
public class BizGroupRecordBuilderTest {

    @Test
    public void transferInGroupsWithItsTransferOut() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "bizgroup.json");
        Map<String, Set<Long>> bills = Collections.singletonMap("im_transinbill", Collections.singleton(962L));
        // The returned set holds the grouped bill ids, the transfer-in bill and its transfer-out,
        // hence size 2.
        Set<Long> grouped = BizGroupRecordHelper.createBizGroupRecord(bills);
        assertEquals(2, grouped.size());

        // The builder takes the same bill-type map as the helper and returns records ready to be
        // checked, without a query.
        DynamicObject[] records = new BizGroupRecordBuilder().getAllGroupRecordByBizBillIds(bills);
        assertEquals(1, records.length);
        assertTrue(records[0].getBoolean("iscompleted"));
        DynamicObjectCollection rows = records[0].getDynamicObjectCollection("entryentity");
        assertEquals(87101L, rows.get(0).getLong("calentryid"));
        assertEquals("0", rows.get(0).getString("type"));
        assertEquals(87201L, rows.get(1).getLong("calentryid"));
    }
}
