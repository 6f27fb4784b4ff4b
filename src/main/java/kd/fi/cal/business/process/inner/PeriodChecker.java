/*
 * Flags cost records whose period is earlier than the current period of their cost account and
 * records one error per business bill. doCheck reads the records supplied through the constructor
 * or setter and skips initialization bills. It builds period, account and business-bill maps keyed
 * by cost record id and passes them to check. check compares each record with the account's
 * current period from PeriodHelper and writes error type "3" into errMap.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 1.校验期间。
 *
 * 单据所属期间早于账簿当前期间时，不能同步到当期
 */
public class PeriodChecker {

    private DynamicObject[] costRecordDycs = null;
    /**
     * Errors are keyed by business bill id. setErrMap can install a caller's map, so errors land
     * there instead.
     */
    private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
    /**
     * Localized default message, which setBeforePeriodMsg can replace.
     */
    private String beforePeriodMsg =ResManager.loadKDString( "往期单据不允许同步到当期。", "PeriodChecker_0", "fi-cal-business",
            new Object[0]);


    public PeriodChecker() {
    }

    public PeriodChecker(DynamicObject[] costRecordDycs) {
        this.costRecordDycs = costRecordDycs;
    }

    /**
     * 校验期间
     *
     */
    public void doCheck() {
        if (costRecordDycs == null || costRecordDycs.length < 1) {
            return;
        }
        Map<Long, Integer> costRecordIdPeriodMap = new HashMap<>(16);
        Map<Long, Long> costRecordIdAcctIdMap = new HashMap<>(16);
        Map<Long, Long> costRecordIdBizBillIdMap = new HashMap<>(16);
        for (DynamicObject costRecordDyc : costRecordDycs) {
            //初始化单跳过
            if (costRecordDyc.getBoolean("isinitbill")) {
                continue;
            }
            // The period is encoded as year*100 + number. Year 10 period 12 gives 1012 and year 11
            // period 1 gives 1101, so plain integer comparison follows period order as long as
            // period numbers stay below 100.
            costRecordIdPeriodMap.put(costRecordDyc.getLong("id"),
                    costRecordDyc.getInt("period.periodyear") * 100 + costRecordDyc.getInt("period.periodnumber"));
            costRecordIdAcctIdMap.put(costRecordDyc.getLong("id"), costRecordDyc.getLong("costaccount.id"));
            costRecordIdBizBillIdMap.put(costRecordDyc.getLong("id"), costRecordDyc.getLong("bizbillid"));
        }
        check(costRecordIdPeriodMap, costRecordIdAcctIdMap,costRecordIdBizBillIdMap);
    }

    /**
     * 根据成本记录所在的期间判断是否是往期
     * <p>
     * 最小期间为当期
     *
     * @param costRecordIdPeriodMap :期间
     * @param costRecordIdAcctIdMap ：成本核算账簿
     * @param costRecordIdBizBillIdMap ：业务单据id
     */
    public void check(Map<Long, Integer> costRecordIdPeriodMap, Map<Long, Long> costRecordIdAcctIdMap,Map<Long, Long> costRecordIdBizBillIdMap) {
        // Current periods are loaded once for all distinct cost accounts.
        Map<Long, DynamicObject> acctPeriods = PeriodHelper.getSysPeriods(new HashSet<>(costRecordIdAcctIdMap.values()));
        for (Map.Entry<Long, Long> costRecordIdAcctId : costRecordIdAcctIdMap.entrySet()) {
            Integer billPeriod = costRecordIdPeriodMap.get(costRecordIdAcctId.getKey());
            DynamicObject acctPeriodDyc = acctPeriods.get(costRecordIdAcctId.getValue());
            // An account without a current period cannot be compared, so its records are never
            // flagged.
            if (acctPeriodDyc == null) {
                continue;
            }
            int acctPeriod = acctPeriodDyc.getInt("periodyear") * 100 + acctPeriodDyc.getInt("periodnumber");
            //小于账簿当前期间的单据是往期单据
            if (billPeriod < acctPeriod) {
                // Records in the current period or later pass this check.
                addErrorMsg(costRecordIdBizBillIdMap.get(costRecordIdAcctId.getKey()),"3",beforePeriodMsg);
            }
        }
    }

    public DynamicObject[] getCostRecordDycs() {
        return costRecordDycs;
    }

    public void setCostRecordDycs(DynamicObject[] costRecordDycs) {
        this.costRecordDycs = costRecordDycs;
    }

    public Map<Long, SynBillErrInfo> getErrMap() {
        return errMap;
    }

    public void setErrMap(Map<Long, SynBillErrInfo> errMap) {
        this.errMap = errMap;
    }

    /**
     * A later error for the same business bill replaces the earlier one, so several cost records
     * of one bill leave a single entry.
     */
    private void addErrorMsg(long bizBillId, String errType, String warnMsg) {
        errMap.put(bizBillId, new SynBillErrInfo(errType, warnMsg));
    }

    public void setBeforePeriodMsg(String beforePeriodMsg) {
        this.beforePeriodMsg = beforePeriodMsg;
    }
}
