/*
 * Decides which business bills must not sync because their accounting organization has an active
 * stop-sync setting that covers them. Both public checks go through getStopMsg. It first tests the
 * bill's cost account and business entity against the setting. It then looks for at least one
 * entry row inside the storage organization, warehouse and material scopes. The settings are read
 * once per helper instance, so a long-lived instance does not see later changes.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 按中止同步设置（cal_stopsyncsetting，见 StopSyncSettingModifyHelper）拦截业务单据同步：
 * 核算单据落在中止范围内的业务单据同步失败（可重试，错误类型 "2"）。
 */
public class StopSyncBizBillHelper {

    /**
     * Filled on first use by getStopSettings; maps an accounting organization id to its active
     * setting row.
     */
    private Map<Long, DynamicObject> stopSettings;

    /**
     * 检查成本记录（业务单据ID -> 成本记录）：返回中止同步的业务单据及错误
     */
    public Map<Long, SynBillErrInfo> doStopSync(Map<Long, Set<DynamicObject>> costRecordMap) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<DynamicObject>> entry : costRecordMap.entrySet()) {
            for (DynamicObject record : entry.getValue()) {
                // Cost records are scanned through the entry collection "entry", while initial
                // bills use "entryentity".
                String msg = getStopMsg(record, "entry");
                if (msg != null) {
                    errMap.put(entry.getKey(), new SynBillErrInfo("2", msg));
                    // One matching record is enough to block the business bill, so the rest of its
                    // records are not checked.
                    break;
                }
            }
        }
        return errMap;
    }

    /**
     * 检查初始核算单：返回中止同步的业务单据及错误
     *
     * @param isSync 是否同步生成（否则为反审核删除）
     */
    public Map<Long, SynBillErrInfo> getStopSynMap4InitCal(DynamicObject[] initBills, boolean isSync) {
        Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);
        for (DynamicObject bill : initBills) {
            String msg = getStopMsg(bill, "entryentity");
            if (msg != null) {
                String action = isSync ? ResManager.loadKDString("同步", "StopSyncBizBillHelper_1", "fi-cal-business", new Object[0])
                        : ResManager.loadKDString("反审核", "StopSyncBizBillHelper_2", "fi-cal-business", new Object[0]);
                // The message is prefixed with the action and keyed by bizbillid, so when several
                // initial bills share a business bill, the last message is kept.
                errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo("2", action + ":" + msg));
            }
        }
        return errMap;
    }

    private String getStopMsg(DynamicObject bill, String entryKey) {
        long calOrgId = AccountTypeHelperNew.getBaseId(bill, "calorg");
        // Only one setting is kept per organization; with several stopped rows for an
        // organization, the last one read wins.
        DynamicObject setting = getStopSettings().get(calOrgId);
        // The account and business entity scopes are checked first, so bills outside them return
        // null before any entry is scanned.
        if (setting == null || !in(setting, "costaccountids", AccountTypeHelperNew.getBaseId(bill, "costaccount"))
                || !in(setting, "bizentities", AccountTypeHelperNew.getFieldValue(bill, null, "bizentityobject"))) {
            return null;
        }
        boolean hit = false;
        // A bill type without the entry collection never hits and so is never stopped.
        if (bill.getDataEntityType().getProperties().containsKey(entryKey)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                // All three scopes must match on the same entry row. Once a row hits, hit stays
                // true, and short-circuiting skips the checks for later rows.
                hit = hit || (in(setting, "storageorgids", AccountTypeHelperNew.getFieldValue(bill, entry, "storageorgunit"))
                        && in(setting, "warehouseids", AccountTypeHelperNew.getFieldValue(bill, entry, "warehouse"))
                        && in(setting, "materialids", AccountTypeHelperNew.getFieldValue(bill, entry, "material")));
            }
        }
        if (!hit) {
            return null;
        }
        return String.format(ResManager.loadKDString("核算组织“%1$s”已中止同步业务单据（结账或重算中），请稍后重试。",
                "StopSyncBizBillHelper_0", "fi-cal-business", new Object[0]), setting.getString("calorg.name"));
    }

    /**
     * 设置的范围字段为空表示不限，否则值须在范围内
     */
    private static boolean in(DynamicObject setting, String field, Object value) {
        String scope = setting.getString(field);
        // A scope is a comma-wrapped list, so value 12 matches ",5,12," but not ",112,"; a null
        // value passes only an empty scope.
        return scope == null || scope.isEmpty() || (value != null && scope.contains("," + value + ","));
    }

    private Map<Long, DynamicObject> getStopSettings() {
        // The settings are queried only on the first call and then reused.
        if (stopSettings == null) {
            stopSettings = new HashMap<>(4);
            for (DynamicObject row : QueryServiceHelper.query("cal_stopsyncsetting",
                    "calorg,calorg.name,costaccountids,storageorgids,warehouseids,materialids,bizentities",
                    new QFilter("isstop", "=", true).toArray())) {
                stopSettings.put(row.getLong("calorg"), row);
            }
        }
        return stopSettings;
    }
}
