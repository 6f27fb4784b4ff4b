/*
 * Guards actions on business bills with a batch lock (Redis, or the database when the lock-type
 * parameter is "db") over string keys drawn from each bill: header ids, entry bill ids, org or
 * source ids, depending on the action. The constructor collects the keys and, for write-offs, the
 * bill numbers used to label errors. setSyncParams reads the no-retry and no-lock flags. lock()
 * acquires the keys, turns failures into one ErrorMsg per bill and drops failed bills from
 * getBizBillDycs(). close() releases the keys and, unless no-retry is set, sends the failed bills
 * to CalBizService, so calls must run constructor, setSyncParams, lock, then close.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.lock.DbBatchLock;
import kd.fi.cal.common.lock.IBatchLock;
import kd.fi.cal.common.lock.RedisBatchLock;

public class SyncLockHelper implements AutoCloseable
{

    private final String         actionName;
    private List<String>         lockKeyFields     = new ArrayList<>(16);
    private DynamicObject[]      bizBillDycs       = null;
    private List<DynamicObject>  errorBizBillDycs  = new ArrayList<>(16);
    /**
     * Union of every key handed to the batch lock; values from different fields share one string
     * namespace, so equal ids from two fields become one key.
     */
    private Set<String>          lockKeys          = new HashSet<>(16);
    /**
     * Maps a bill id to the ids of every bill in its group or groups, itself included, so one
     * failed member fails the whole group.
     */
    private Map<String, Set<String>> groupLockKeys = new HashMap<>(16);
    private IBatchLock           batchLock;
    /**
     * Only these actions really lock; for any other action keys are still gathered but lock()
     * returns no errors.
     */
    private static final Set<String> lockOps       = new HashSet<>(16);
    private boolean              noRetry           = false;
    private boolean              noLock            = false;
    /**
     * Filled only for write-off actions; error text is prefixed with the bill number found here
     * for a failed key.
     */
    private Map<String, String>  billIdBillNoMap   = new HashMap<>(16);
    private Map syncParams = new HashMap<>(16);

    static
    {
        lockOps.add(ActionEnum.SUBMIT.getValue());
        lockOps.add(ActionEnum.UN_SUBMIT.getValue());
        lockOps.add(ActionEnum.AUDIT.getValue());
        lockOps.add(ActionEnum.UN_AUDIT.getValue());
        lockOps.add(ActionEnum.PUR_WRITEOFF.getValue());
        lockOps.add(ActionEnum.PUR_UN_WRITEOFF.getValue());
        lockOps.add(ActionEnum.SALE_WRITEOFF.getValue());
        lockOps.add(ActionEnum.SALE_UN_WRITEOFF.getValue());
        lockOps.add(ActionEnum.RESYNC.getValue());
        lockOps.add(ActionEnum.AUTORESYNC.getValue());
        lockOps.add(ActionEnum.MATERIALWRITEOFF.getValue());
        lockOps.add(ActionEnum.REESTIMATE.getValue());
    }

    /**
     * With a null or empty array this returns early, leaving batchLock and bizBillDycs null, so
     * lock() and close() do nothing and getBizBillDycs() returns null.
     */
    public SyncLockHelper(String actionName, DynamicObject[] bizBillDycs)
    {
        this.actionName = actionName;
        if(null == bizBillDycs || bizBillDycs.length < 1) {
            return;
        }
        this.bizBillDycs = bizBillDycs;
        getLockSuffixs(bizBillDycs);
        String lockType = CalDbParamServiceHelper.getString(CalDbParamConstant.LOCK_TYPE, null);
        // Redis is the default; any lock type other than "db", null included, keeps it.
        batchLock = new RedisBatchLock(actionName);
        if("db".equals(lockType)){
            batchLock = new DbBatchLock(actionName);
        }
        batchLock.setLockKeys(lockKeys);
        Integer expiretTime = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SYNC_REDISLOCK_EXPIRETIME);
        batchLock.setExpireTime(expiretTime);
        setBillIdBillNoMap();

    }

    private void getLockSuffixs(DynamicObject[] bizBillDycs)
    {
        // A field missing from the bill's entity adds no keys, so listing fields that only some
        // bill types carry is harmless.
        if (isWF())
        {
            lockKeyFields.add("billid");
            lockKeyFields.add("e_billid");
        }
        else if(ActionEnum.REESTIMATE.getValue().equals(actionName)){
            lockKeyFields.add("id");
            lockKeyFields.add("e_srcbillid");
        }
        else if (ActionEnum.FEESHARE_NEW.getValue().equals(actionName))
        {
            // 费用分摊加org锁
            lockKeyFields.add("org");
            lockKeyFields.add("billid");
        }
        //材料转销售加锁
        else if (ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)){
            lockKeyFields.add("billid");
        }
        else
        {
            lockKeyFields.add("id");
        }
        for (DynamicObject billDyc : bizBillDycs)
        {
            for (String lockKeyField : lockKeyFields)
            {
                Set<String> lockKeyByFields = getLockKeysByLockField(billDyc, lockKeyField);
                lockKeys.addAll(lockKeyByFields);
            }
        }
        // Group keys are added only for audit, unaudit and resync, after the field keys.
        getGroupBillIdLockKeys(bizBillDycs);
    }



    public List<ErrorMsg> lock()
    {
        List<ErrorMsg> errorMsgs = new ArrayList<>(16);
        // Leaving early here still leaves batchLock set, so close() will call unlock on keys that
        // were never locked.
        if (!lockOps.contains(actionName))
        {
            return errorMsgs;
        }
        if (noLock || batchLock == null)
        { return errorMsgs;}
        batchLock.lock();
        Map<Object, String> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
        // The fail map's keys are matched against each bill's own keys and its group keys.
        errorMsgs = recordErrorMsg(lockFailIdMsgMap);
        return errorMsgs;
    }

    private void init()
    {
        // Only a String value exactly equal to "TRUE" sets a flag; "true", or a missing key,
        // leaves it false.
        boolean noRetry = false;
        String   noRetryStr = (String)syncParams.get("noretry");
        if(noRetryStr != null && noRetryStr.equals("TRUE")){
            noRetry = true;
        }
        this.setNoRetry(noRetry);

        boolean noLock = false;
        String noLockStr = (String)syncParams.get("nolock");
        if(noLockStr != null && noLockStr.equals("TRUE")){
            noLock = true;
        }
        this.setNoLock(noLock);


    }

    private void setNoLock(boolean noLock) {
        this.noLock = noLock;
    }



    @Override
    public void close()
    {
        // Unlock runs before the failed bills are queued.
        if(batchLock != null){
            batchLock.unlock();
            addQueue();
        }
    }


    public DynamicObject[] getBizBillDycs()
    {
        return bizBillDycs;
    }

    /**
     * 加锁失败的单据加入异步执行队列
     */
    private void addQueue()
    {
        // errorBizBillDycs is filled only by recordErrorMsg, so nothing is queued when lock() was
        // never called or every key was taken.
        if(noRetry) return;
        if (errorBizBillDycs == null || errorBizBillDycs.isEmpty())
        { return; }
        // The retry repeats the same action with the same params, but only for the bills that
        // failed.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[] { actionName, syncParams, errorBizBillDycs.toArray(new DynamicObject[0]) });
    }



    public void setNoRetry(boolean noRetry)
    {
        this.noRetry = noRetry;
    }

    private Set<String> getLockKeysByLockField(DynamicObject billDyc, String lockKeyField)
    {
        Set<String> lockKeyByFields = new HashSet<>(16);
        BillEntityType dataEntityType = (BillEntityType)billDyc.getDataEntityType();
        IDataEntityProperty lockKeyFieldProp = dataEntityType.findProperty(lockKeyField);
        if (null == lockKeyFieldProp) { return lockKeyByFields; }
        IDataEntityType parent = lockKeyFieldProp.getParent();
        IDataEntityProperty assBillTypeProp = dataEntityType.findProperty("e_billtype");
        // An entry field gives one key per entry, and a header field gives a single key. For
        // write-offs, entries whose e_billtype is ap_finapbill, ar_finarbill or ar_revcfmbill are
        // skipped. For REESTIMATE, isadjust is read from the header, so a false value skips every
        // entry.
        if (parent instanceof EntryType){
            for (DynamicObject entry : billDyc.getDynamicObjectCollection(parent.getName()))
            {
                if (isWF() && assBillTypeProp != null)
                {
                    String assBillType = entry.getString("e_billtype");
                    if ("ap_finapbill".equals(assBillType) || "ar_finarbill".equals(assBillType)
                            || "ar_revcfmbill".equals(assBillType))
                    { continue; }
                }
                if(ActionEnum.REESTIMATE.getValue().equals(actionName)){
                    boolean isAdjust = billDyc.getBoolean("isadjust");
                    if(!isAdjust) continue;
                }
                lockKeyByFields.add(entry.getString(lockKeyField));
            }
        }
        else{
            lockKeyByFields.add(billDyc.getString(lockKeyField));
        }

        return lockKeyByFields;
    }

    private List<ErrorMsg> recordErrorMsg(Map<Object, String> lockFailIdMsgMap)
    {
        List<ErrorMsg> errorMsgs = new ArrayList<>(16);
        if (lockFailIdMsgMap.isEmpty()) return errorMsgs;
        List<DynamicObject> sucessBizBillDycs = new ArrayList<>(16);
        for (DynamicObject billDyc : bizBillDycs)
        {
            // 同组单据加锁失败时，本单也失败
            Set<String> lockFailKeys = new HashSet<>(groupLockKeys.getOrDefault(billDyc.getString("id"), new HashSet<>(0)));
            lockFailKeys.retainAll(lockFailIdMsgMap.keySet());
            for (String lockKeyField : lockKeyFields)
            {
                Set<String> curLockFailKeys = getLockKeysByLockField(billDyc, lockKeyField);
                curLockFailKeys.retainAll(lockFailIdMsgMap.keySet());
                lockFailKeys.addAll(curLockFailKeys);
            }
            if (lockFailKeys.size() > 0)
            {
                errorBizBillDycs.add(billDyc);
                ErrorMsg error = new ErrorMsg();
                StringBuilder sb = new StringBuilder();
                for (String failKey : lockFailKeys)
                {
                    String billNo = billIdBillNoMap.get(failKey);
                    if (StringUtils.isNotEmpty(billNo))
                    {
                        sb.append(billNo).append("：");
                    }
                    sb.append(lockFailIdMsgMap.get(failKey)).append("\r\n");
                }
                if (sb.length() > 0)
                {
                    // Removes the trailing "\r\n" after the last message.
                    sb.delete(sb.length() - 2, sb.length());
                }
                error.setErrorMsg(sb.toString());
                // Type "2" marks a bill that will be retried through the queue; "3" marks one that
                // will not.
                error.setErrorType("2");
                if (noRetry)
                {
                    error.setErrorType("3");
                }
                // The error is keyed by the bill's own id even when the failing key belonged to an
                // entry or a group member.
                error.setId(billDyc.getLong("id"));
                errorMsgs.add(error);
            }
            else
            {
                sucessBizBillDycs.add(billDyc);
            }
        }
        // Failed bills are removed from the array that callers go on to process; when nothing
        // failed, the early return above leaves it as it was.
        bizBillDycs = sucessBizBillDycs.toArray(new DynamicObject[0]);
        return errorMsgs;
    }

    private void setBillIdBillNoMap()
    {
        if (isWF())
        {
            for (DynamicObject billDyc : bizBillDycs)
            {
                // Header billid maps to billno; entry ids from the "entry" collection are added
                // only when the entity has both e_billid and e_billno.
                billIdBillNoMap.put(billDyc.getString("billid"), billDyc.getString("billno"));
                BillEntityType dataEntityType = (BillEntityType)billDyc.getDataEntityType();
                IDataEntityProperty eBillIdProp = dataEntityType.findProperty("e_billid");
                IDataEntityProperty eBillNoProp = dataEntityType.findProperty("e_billno");
                if (eBillIdProp != null && eBillNoProp != null)
                {
                    for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection("entry"))
                    {
                        billIdBillNoMap.put(entryDyc.getString("e_billid"), entryDyc.getString("e_billno"));
                    }
                }
            }
        }
    }

    private boolean isWF()
    {
        boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue())
                || actionName.equals(ActionEnum.PUR_UN_WRITEOFF.getValue());
        boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue())
                || actionName.equals(ActionEnum.SALE_UN_WRITEOFF.getValue());
        boolean isWF = purWf || salWf;
        return isWF;
    }
    
    /**
     * A null map keeps the current params, but init() always runs, so the flags are read again
     * either way.
     */
    public void setSyncParams(Map params){
        if(params != null){
            this.syncParams = params;
        }
        init();
    }

    private void getGroupBillIdLockKeys(DynamicObject[] bizBillDycs)
    {
        // Despite the name, RESYNC also counts here.
        boolean isAuditUnAudit = ActionEnum.AUDIT.getValue().equals(actionName) 
        || ActionEnum.UN_AUDIT.getValue().equals(actionName)
        || ActionEnum.RESYNC.getValue().equals(actionName);
        if(!isAuditUnAudit)  return;
        if(!AcctGroupModelHelper.isBizGroupModel()) return;
        Boolean lockGroupBill = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SYNC_LOCK_GROUP_BILL);
        if(!lockGroupBill){
            return;
        }
        // 获取成组单据,并且加锁
        String entity = bizBillDycs[0].getDataEntityType().getName();
        Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
        for (DynamicObject bizBillDyc : bizBillDycs)
        {
            Set<Long> billIds = form2BizbillIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            billIds.add(bizBillDyc.getLong("id"));
        }
        DataSet groupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
        Map<String, Set<String>> groupIdBillIdsMap = new HashMap<>(16);
        for(Row row : groupDs){
            Long bizBillId = row.getLong("bizbillid");
            // Rows with a null or zero bizbillid are not group members and are skipped.
            if(bizBillId == null || bizBillId == 0L){
                continue;
            }
            // Group members outside this batch are locked as well.
            lockKeys.add(bizBillId.toString());
            groupIdBillIdsMap.computeIfAbsent(row.getString("groupid"), k -> new HashSet<>(16)).add(bizBillId.toString());
        }
        // Example: G1 = {1, 2} and G2 = {2, 3} give 1 → {1, 2}, 2 → {1, 2, 3} and 3 → {2, 3}.
        for (Set<String> billIds : groupIdBillIdsMap.values())
        {
            for (String billId : billIds)
            {
                groupLockKeys.computeIfAbsent(billId, k -> new HashSet<>(16)).addAll(billIds);
            }
        }
    }
    
}
