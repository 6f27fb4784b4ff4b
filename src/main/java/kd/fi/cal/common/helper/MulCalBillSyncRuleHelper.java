/*
 * Drops from a map of generated accounting bills every entry whose business bill matched more than
 * one accounting-bill rule, and returns one error per such business bill. The business bill id is
 * the part of each key before the first comma.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 同一业务单据满足多条核算单据规则（同一核算单据类型）时不生成核算单据。
 */
public class MulCalBillSyncRuleHelper {

    /**
     * 从核算单据（key 为 业务单据ID,货主ID）中移除被多条规则匹配的业务单据生成的，返回这些业务单据的错误
     */
    public Map<Long, SynBillErrInfo> removeMulRuleCalBill(Set<Long> mulRuleBillIds, Map<String, DynamicObject> calBillMap) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        // With no flagged bills, calBillMap is left untouched and the error map is empty.
        if (mulRuleBillIds == null || mulRuleBillIds.isEmpty()) {
            return errMap;
        }
        String msg = ResManager.loadKDString("业务单据同时满足多条核算单据规则，请检查核算单据规则的过滤条件。",
                "MulCalBillSyncRuleHelper_0", "fi-cal-business", new Object[0]);
        // Removing through the iterator avoids the ConcurrentModificationException that deleting
        // from calBillMap inside this loop would raise.
        Iterator<Map.Entry<String, DynamicObject>> it = calBillMap.entrySet().iterator();
        while (it.hasNext()) {
            // Key "1001,2002" gives bill id 1001. A first part that is not a number makes
            // Long.valueOf throw NumberFormatException.
            Long billId = Long.valueOf(it.next().getKey().split(",")[0]);
            if (mulRuleBillIds.contains(billId)) {
                it.remove();
                // A business bill may own several keys, one per owner; all of them are removed,
                // while the error map keeps one entry per bill with error type "3".
                errMap.put(billId, new SynBillErrInfo("3", msg));
            }
        }
        return errMap;
    }
}
