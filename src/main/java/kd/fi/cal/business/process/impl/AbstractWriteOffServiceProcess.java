/*
 * Splits audited cost records when a business bill is written off and maintains the records of
 * later write-off periods. getAllCostRecordByBizBillID picks, for each ancestor, the latest cost
 * record whose writeoffstatus is "B". splitCostRecord clones that record into an "A" record for
 * the write-off period and a "B" record for the remainder. handleAfterCostRecordB then carries the
 * change into "B" records of later periods. The reversal helpers check vouchers and periods, reset
 * parent flags, store or clear end periods and delete orphan "B" records. Instance fields are
 * shared state: writeOffInfos, bizBillIds, ancesBillIdWriteoffEndPeriodMap and
 * wfid2CalWriteoffDateMap are filled during a run, and setWriteOffEndPeriod and the "extsys" date
 * lookup read them back later.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WhiteListHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;

public class AbstractWriteOffServiceProcess extends AbstractBizProcessor {
    private static final Log logger = LogFactory.getLog(AbstractWriteOffServiceProcess.class);
    protected String writeOffSeq = "verifyseq";
    protected final String billtype = "billtype";
    protected final String vbillID = "billid";
    protected final String vbillNumber = "billno";
    protected final String vbillEntryID = "billentryid";
    /**
     * verifybaseqty and assitVerifyBaseQty are the two quantity keys checkWriteoffIsOver chooses
     * between on a write-off row: the first for normal bills and the second when isRedBill is
     * true.
     */
    protected final String verifybaseqty = "verifybaseqty";
    protected final String verifyamount = "verifyamount";
    protected final String assitVerifyBaseQty = "e_verifybaseqty";
    protected final String vbilldate = "billdate";
    protected final String vverifyrelation = "verifyrelation";
    /**
     * vEntry, vapTypeValue and vassBillIdKey are the keys that getWriteOffAssistMaxDate,
     * getBillIdBookDateMap and getAllBizBillIds use to walk a write-off record's entries and read
     * each counter bill's entity and id.
     */
    protected final String vEntry = "entry";
    protected final String vapTypeValue = "e_billtype";
    protected final String vamount = "e_verifyamount";
    protected final String vqty = "e_verifybaseqty";
    protected final String vasstacttype = "e_asstacttype";
    protected final String vasstact = "e_asstact";
    protected final String vcurrency = "e_currency";
    protected final String vapBilldate = "e_billdate";
    protected final String vassBillIdKey = "e_billid";
    protected final String vassBillNoKey = "e_billno";
    protected Map<Long, DynamicObject> accountPeriod = new HashMap<>(16);
    protected String lock_key = "cal_writeOff";
    /**
     * Filled by splitCostRecord and handleAfterCostRecordB whenever a B record ends up with no
     * entries, and consumed by setWriteOffEndPeriod. The key is the entry's ancestor id, or the
     * record's own id when the ancestor is 0, so a later put for the same ancestor overwrites an
     * earlier one.
     */
    protected Map<Long/*ancestorId/id*/, Long/*writeoffperiod*/> ancesBillIdWriteoffEndPeriodMap = new HashMap<>(16);
    //受影响的核销单
    protected DynamicObject[] writeOffInfos;
    /**
     * Passed together with writeOffInfos to CalBizService.doService by addQueue, so it must be set
     * before any path that can call addQueue.
     */
    protected String actionName;
    //受影响的账单id
    protected Set<Long> bizBillIds = new HashSet(16);
    //核算单据类型
    protected String calBillType = "IN";
    //核销触发类型
    protected String verifytype = "";
    protected Map<Long, Date> wfid2DateMap = new HashMap<>(4);
    /**
     * This generator issues ids only for entries that addNewRecordBEntry appends to existing or
     * new B records; addNewRecordB uses its own generator for new B headers.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry");
    //子单据核销金额、数量增加sql
    private static final String detailAddSql = "update t_cal_costrecord_detail set fbaseqty = fbaseqty + ?," +
            "factualcost = factualcost + ?,fstandardcost = fstandardcost + ? where fentryid = ? and fcostsubelementid = ?";
    //核算单分录核销金额、数量增加sql
    private static final String entryAddSql = "update t_cal_calcostrecordentry set fbaseqty = fbaseqty + ?,fmaterialcost = fmaterialcost + ?,fprocesscost = fprocesscost + ?," +
            "fstandardcost = fstandardcost + ?,ffee = ffee + ?,flocaltax = flocaltax + ?,factualcost = factualcost + ?,fmanufacturecost = fmanufacturecost + ?,fresource = fresource + ? " +
            "where fentryid = ?";

    //拆单生成的A单核算记录id
    protected List<Long> auditVoucherCostRecordIds = new ArrayList<>(16);

    //核销记录id-核销日期map
    protected Map<Long, Date> wfid2CalWriteoffDateMap = new HashMap<>(4);
    /**
     * 查询核销单对应的所有核算记录(该账单id对应的所有核算记录)
     *
     * @param bizBillId    账单id
     * @param bizEntryIds  账单分录id
     */
    protected DynamicObject[] getAllCostRecordByBizBillID(Long bizBillId, Set<Long> bizEntryIds) {
        // The bill id is remembered in bizBillIds before the query, so setWriteOffEndPeriod also
        // covers this bill. The filter keeps records with billstatus "C", an enabled cost account
        // whose accountcosttype is not "B", the current calBillType, and entries that belong to
        // the given business entries.
        bizBillIds.add(bizBillId);
        String fields = getCostReorcdField();
        QFilter filter = new QFilter("bizbillid", "=", bizBillId);
        filter.and("entry.bizbillentryid", "in", bizEntryIds);
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filter.and(billStatusf);
        filter.and(new QFilter("costaccount.enable", "=", '1'));
        filter.and("calbilltype", "=", calBillType);
        filter.and("costaccount.accountcosttype","!=", 'B');
        // Extension plugins registered under this key can supply extra filters; only the first
        // filter of the returned list is AND-ed in, and a null or empty list leaves the filter
        // unchanged.
        PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(
                null, ICalWriteOffFilter.class, "FI_CAL_WRITEOFF_QFILTER", null);
        List<QFilter> ext_filters = pluginProxy
                .callReplace(writeOffFilter -> writeOffFilter.getExtQfilter());
        /*
         * 是否有插件控制的条件
         */
        if (ext_filters != null && !ext_filters.isEmpty()) {
            filter = filter.and(ext_filters.get(0));
        }
        // Rows come out in ascending writeoffperiod order, so the loop below keeps the last B row
        // per ancestor. For example, if ancestor 10 has B records in periods 202301 and 202303,
        // idMap ends with the id of the 202303 record.
        DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractWriteOffServiceProcess_getAllCostRecordByBizBillID",
                "cal_costrecord",
                "id,writeoffstatus,costaccount,entry.ancestorbillid",
                filter.toArray(), "writeoffperiod asc");
        // With no matching audited record, addQueue resubmits the write-off with the retry flag
        // first, and only then is the business exception raised.
        if (dataSet.isEmpty()) {
            addQueue();
            String msg = ResManager.loadKDString("\u672a\u627e\u5230\u5df2\u5ba1\u6838\u7684\u6838\u7b97\u6210\u672c\u8bb0\u5f55\uff0c\u8bf7\u67e5\u770b\u6838\u7b97\u4e1a\u52a1\u5904\u7406\u65e5\u5fd7\u6216\u7a0d\u540e\u91cd\u65b0\u6267\u884c\u3002", "AbstractWriteOffServiceProcess_0", "fi-cal-business");
            throw new KDBizException( msg);
        }
        Map<Long,Long> idMap=new HashMap<>();
        Set<Long> idSet=new HashSet<>(bizEntryIds.size());
        for (Row info : dataSet) {
            long ancestorbillid = info.getLong("entry.ancestorbillid");
            // An ancestor id of 0 marks a record that is itself the root, so it is grouped under
            // its own id.
            if (ancestorbillid==0){
                ancestorbillid=info.getLong("id");
            }
            String writeOffStatus = info.getString("writeoffstatus");
            /*
             * 每个父单只保留核销状态为B的记录
             */
            if ("B".equals(writeOffStatus)) {
                idMap.put(ancestorbillid,info.getLong("id"));
            }
        }
        for (Long id : idMap.values()) {
            idSet.add(id);
        }
        // If rows were found but none has writeoffstatus "B", the affected write-offs are passed
        // to autoUnWf and the run fails with error code 5.
        if (idSet.isEmpty()){
            new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
            throw new KDBizException(new ErrorCode("5",ResManager.loadKDString("\u4e1a\u52a1\u6570\u636e\u591a\u6838\u9500\uff0c\u8bf7\u68c0\u67e5\u6838\u9500\u8bb0\u5f55\u3002", "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
        }
        // Only the chosen ids are loaded, with the full field list from getCostReorcdField,
        // ordered by cost account id.
        DynamicObject[] costRecordArray = BusinessDataServiceHelper.load(
                "cal_costrecord",
                fields, new QFilter("id", "in", idSet).toArray(), "costaccount.id");
        return costRecordArray;
    }

    /**
     * 获取核算记录字段
     */
    protected String getCostReorcdField() {
        // Uses the plain cal_costrecord metadata; pass true to read the field list of
        // cal_costrecord_subentity instead.
        return getCostReorcdField(false);
    }

    /**
     * 获取核算记录字段
     */
    protected String getCostReorcdField(boolean hasCostDetail) {
        // Builds a comma-separated select list holding every field key of the entity's metadata
        // plus four nested paths that the metadata keys do not cover. The last item has no
        // trailing comma, so the string can go straight to load calls.
        String costRecordEntity = "cal_costrecord";
        if (hasCostDetail){
            costRecordEntity="cal_costrecord_subentity";
        }
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();

        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.append("costaccount.calpolicy.convertmode").append(',');
        fields.append("entry.seq").append(',');
        fields.append("costaccount.calpolicy.exratetable").append(',');
        fields.append("entry.subentryentity.id,entry.subentryentityest.id");
        return fields.toString();
    }

    /**
     * 核算记录进行拆单处理
     */
    protected void splitCostRecords(Long bizBillId, DynamicObject writeOffInfo) {
    }

    /**
     * 拆单逻辑
     */
    protected DynamicObject splitCostRecord(DynamicObject oldCostRecordInfo, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill, Map<String, Date> dateMap, Map<Long, Long> billIdMap) {
        // Runs before any record is built, so an over-write-off aborts the split with no data
        // changed.
        checkWriteoffIsOver(oldCostRecordInfo, isRedBill, groupMap);
        // The ancestor is read from the first entry only; splitting assumes all entries of a
        // record share it, and 0 falls back to the record's own id.
        long ancestorbillid = oldCostRecordInfo.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid");
        if (ancestorbillid == 0) {
            ancestorbillid = oldCostRecordInfo.getLong("id");
        }
        long costAccountId = oldCostRecordInfo.getDynamicObject("costaccount").getLong("id");
        Date writeoffDate=null;
        // Three sources for the write-off date. For "extsys" the first entry found in groupMap is
        // used: an entry-level row is keyed by its parent write-off id, a header row by its own
        // id. Red bills use dateMap under the key "mainBillId_costAccountId", for example
        // "1001_55" when billIdMap maps the bill to 1001. All other cases use getWriteOffDate.
        if ("extsys".equals(verifytype)){
            DynamicObjectCollection entry = oldCostRecordInfo.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                long bizbillentryid = entryRow.getLong("bizbillentryid");
                DynamicObject wfInfo = groupMap.get(bizbillentryid);
                if (wfInfo!=null){
                    DynamicObject parent = (DynamicObject) wfInfo.getParent();
                    if (parent!=null){
                        writeoffDate=wfid2CalWriteoffDateMap.get(parent.getLong("id"));
                    }else {
                        writeoffDate=wfid2CalWriteoffDateMap.get(wfInfo.getLong("id"));
                    }
                    break;
                }
            }
        }else if (isRedBill){
            Long bizBillId = oldCostRecordInfo.getLong("bizbillid");
            Long mainBizBillId = billIdMap.get(bizBillId);
            String key = mainBizBillId + "_" + costAccountId;
            writeoffDate = dateMap.get(key);
        }else {
            writeoffDate = getWriteOffDate(oldCostRecordInfo, groupMap);
        }
        // The period found for the chosen date fixes both the A record's period and every later
        // query in this method.
        DynamicObject writeOffPeriod = getPeriod(writeoffDate, costAccountId);
        long writeOffPeriodId = writeOffPeriod.getLong("id");
        Long bizBillId = oldCostRecordInfo.getLong("bizbillid");
        bizBillIds.add(bizBillId);
        //单据最新核算记录
        boolean isCostRecordChanged = false;
        // When the loaded record belongs to a later period than this write-off, the code switches
        // to the B record of the same bill, account and ancestor whose period is the latest one
        // not after it. The ancestor may appear as an entry ancestor or as the record id itself.
        // isCostRecordChanged then makes sure the switched record is saved too.
        if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") > writeOffPeriodId) {
            QFilter q = new QFilter("bizbillid", "=", bizBillId);
            q.and("writeoffperiod", "<=", writeOffPeriodId);
            q.and("writeoffstatus", "in", new String[]{"B"});
            q.and("costaccount", "=", costAccountId);
            q.and("calbilltype", "=", calBillType);
            QFilter q1 =new QFilter("entry.ancestorbillid", "=", ancestorbillid);
            q1.or("id", "=", ancestorbillid);
            q.and(q1);
            DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord", getCostReorcdField(), q.toArray(), "writeoffperiod desc");
            if (infos != null && infos.length > 0) {
                oldCostRecordInfo = infos[0];
                isCostRecordChanged = true;
            }
        }
        // A is cloned from the source and its flags are reset, then B is cloned from A. Both
        // therefore share the cleared flags and emptied sub-entries, while only A gets the status,
        // date, period and bill number set below.
        DynamicObject newRecordA = cloneCostRecord(oldCostRecordInfo);
        //更新字段
        Date date = TimeServiceHelper.now();
        newRecordA.set("auditdate",date);
        newRecordA.set("isvoucher",false);
        newRecordA.set("issubbillinvoiceverify",false);
        newRecordA.set("issplit",false);
        newRecordA.set("ischargeoff",false);
        newRecordA.set("ischargeoffed",false);
        for (DynamicObject entry : newRecordA.getDynamicObjectCollection("entry")) {
            entry.getDynamicObjectCollection("subentryentity").clear();
            entry.getDynamicObjectCollection("subentryentityest").clear();
            //清空成本价来源及指定成本
            entry.set("costpricesource", " ");
            entry.set("designatedcost","0");
        }
        DynamicObject newRecordB = cloneCostRecord(newRecordA);
        newRecordA.set("writeoffstatus", "A");//核销状态
        newRecordA.set("issplitcreate", true);
        newRecordA.set("writeoffdate",writeoffDate);//本次核销的核销日期
        newRecordA.set("writeoffperiod_id", writeOffPeriodId);//核销期间
        // The period number is year times 100 plus period, for example 2023 and 5 give 202305. It
        // is used in both the A and the B bill numbers.
        int periodNumber = (writeOffPeriod.getInt("periodyear") * 100) + writeOffPeriod.getInt("periodnumber");
        String srcBillNo = newRecordA.getString("billnumber");
        // Produces a number such as "SRC-A-202305-001", numbered after the highest A number
        // already in this period for the same bill, account and ancestor.
        String billNo = getCostRecordABillNo(srcBillNo, bizBillId, writeOffPeriodId, costAccountId, periodNumber, ancestorbillid);
        newRecordA.set("billno", billNo);
        //核销单及核销参数对成本的影响
        dealRecordA(newRecordA, groupMap,writeBack, isRedBill);
        //以核销期间为b单查询条件
        QFilter q = new QFilter("writeoffperiod", "=", writeOffPeriodId);
        // This checks whether an A record already exists in this period for the same bill, account
        // and ancestor. If one does, the period's existing B record is reused instead of a new B
        // clone.
        q.and("bizbillid", "=", bizBillId);
        q.and("writeoffstatus", "=", "A");
        q.and("costaccount", "=", costAccountId);
        q.and("entry.ancestorbillid", "=", ancestorbillid);

        boolean hasCurPeriodB = false;
        if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
            //本期间已有A单时，直接使用本期间状态为B的记录
            q = new QFilter("writeoffperiod", "=", writeOffPeriodId);
            q.and("bizbillid", "=", bizBillId);
            q.and("writeoffstatus", "=", "B");
            q.and("costaccount", "=", costAccountId);
            q.and("calbilltype", "=", calBillType);
            q.and("entry.ancestorbillid", "=", ancestorbillid);
            // loadSingle failing or returning null means this period has no B, or more than one,
            // next to an existing A. Both are treated as an over-write-off: autoUnWf and then
            // error 5.
            try {
                newRecordB = BusinessDataServiceHelper.loadSingle("cal_costrecord", getCostReorcdField(), q.toArray());
            }catch (Exception e){
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                throw new KDBizException(new ErrorCode("5",ResManager.loadKDString("\u4e1a\u52a1\u6570\u636e\u591a\u6838\u9500\uff0c\u8bf7\u68c0\u67e5\u6838\u9500\u8bb0\u5f55\u3002", "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
            }
            if (newRecordB == null) {
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("\u4e1a\u52a1\u6570\u636e\u591a\u6838\u9500\uff0c\u8bf7\u68c0\u67e5\u6838\u9500\u8bb0\u5f55\u3002", "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
            }
            hasCurPeriodB = true;
            //校验是否生成凭证
            Map<Long, String> recordBMap = new HashMap<>(8);
            recordBMap.put(newRecordB.getLong("id"), newRecordB.getString("billno"));
            // A reused B must not already have a voucher from source "A" or "B"; checkVoucher
            // throws with its bill number.
            checkVoucher(recordBMap);
        }
        if (!hasCurPeriodB) {
            // Only a new B gets a number, for example "SRC-B-202305"; a reused B keeps its stored
            // number and status.
            newRecordB.set("billno", srcBillNo + "-B-" + periodNumber);
            newRecordB.set("issplitcreate", true);
            newRecordB.set("writeoffstatus", "B");
        }
        //处理金额数量
        dealRecordB(newRecordA, newRecordB, groupMap, isRedBill);

        //删除B单的标记
        boolean isDeleteB = false;
        //B单分录为空时删除B单，并记录核销结束期间
        if (newRecordB.getDynamicObjectCollection("entry").size() == 0) {
            // An empty B after dealRecordB means the remainder is fully written off. B is then
            // neither saved nor kept, and each ancestor of the source entries is given A's period
            // as its write-off end period for setWriteOffEndPeriod.
            isDeleteB = true;
            //核销结束期间暂存
            Long writeoffPeriodId = newRecordA.getLong("writeoffperiod_id");
            DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
            long fatherBillId = oldCostRecordInfo.getLong("id");
            for (DynamicObject item : entrys) {
                Long ancestorBillId = item.getLong("ancestorbillid");
                if (ancestorBillId.equals(0L)) {
                    ancestorBillId = fatherBillId;
                }
                ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeoffPeriodId);
            }
        } else {
            // A surviving B moves to A's period and date, so the pair describes the same write-off
            // point.
            newRecordB.set("writeoffperiod_id", newRecordA.get("writeoffperiod_id"));
            //将生成的A记录核销日期赋值给B记录
            newRecordB.set("writeoffdate", newRecordA.get("writeoffdate"));
            //清空成本价来源及指定成本
            for (DynamicObject entry : newRecordB.getDynamicObjectCollection("entry")) {
                entry.set("costpricesource", " ");
                entry.set("designatedcost","0");
            }
        }

        // Only an original record, not one created by a split, is marked as split. Its status is
        // blanked only when its period equals this write-off's period; otherwise it keeps its
        // status for its own period.
        if (!oldCostRecordInfo.getBoolean("issplitcreate")) {
            //标记原核算记录已拆单
            oldCostRecordInfo.set("issplit", true);
            //原记录核销期间与本次核销期间相同时清空核销状态
            if (oldCostRecordInfo.getDynamicObject("writeoffperiod").getLong("id") == writeOffPeriodId) {
                oldCostRecordInfo.set("writeoffstatus", " ");
            }
        }
        // Voucher flag setup: the B step runs only for a new B and receives A's istempvoucher
        // value.
        setABillVoucherFlag(newRecordA);
        if (!hasCurPeriodB) {
            //B单是否需要生成暂估成本凭证
            setBBillVoucherFlag(newRecordB, newRecordA.getBoolean("istempvoucher"));
        }
        // Ancestor ids are copied onto the entries of A and B before they are saved, so the saved
        // entries point at the original root.
        buildRelation(oldCostRecordInfo, newRecordA, newRecordB);
        // Save order: A first, then the source record if it was switched above, then B unless it
        // was emptied. Each save also writes the saved id to the white list.
        saveCostRecordInfo(newRecordA);
        auditVoucherCostRecordIds.add((Long) newRecordA.getPkValue());
        if (isCostRecordChanged) {
            saveCostRecordInfo(oldCostRecordInfo);
        }
        DynamicObject delBDyc = null;
        // An emptied B is passed on as null, so the detail and later-period steps see no B, while
        // delBDyc keeps it for the deletion at the end.
        if (isDeleteB) {
            delBDyc = newRecordB;
            newRecordB = null;
        } else {
            saveCostRecordInfo(newRecordB);
        }
        Map<String, DynamicObject> oldCostRecordDetailMap = new HashMap<>();
        Map<String, DynamicObject> costRecordADetailMap = new HashMap<>();
        // The two maps are filled by dealSalOutCostRecordDetal and read by the B detail builders,
        // including the one for later-period B records. The last argument tells the builder
        // whether this B was newly created.
        dealSalOutCostRecordDetal(oldCostRecordInfo, newRecordA, oldCostRecordDetailMap, costRecordADetailMap);
        buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, newRecordB, !hasCurPeriodB);
        handleAfterCostRecordB(writeOffPeriodId, bizBillId, costAccountId, newRecordA, oldCostRecordInfo, groupMap, isRedBill, oldCostRecordDetailMap, costRecordADetailMap, ancestorbillid);
        // An emptied B is deleted only if it has a stored id. A reused B from the database has
        // one, while a fresh clone that was never saved normally has id 0, leaving nothing to
        // delete.
        if (isDeleteB && delBDyc != null) {
            long bBillId = delBDyc.getLong("id");
            if (bBillId != 0){
                QFilter idF = new QFilter("id", "=", bBillId);
                DeleteServiceHelper.delete("cal_costrecord_subentity", idF.toArray());
            }
        }
        return newRecordA;
    }

    /**
     * 校验是否生成凭证
     */
    protected void checkVoucher(Map<Long, String> updateIdsMap) {
        //凭证表校验核算记录是否已经生成凭证
        Map<Long, List<String>> vouSourceMap = getVouSourceMap(updateIdsMap.keySet());
        // One voucher query covers all ids, and the first record whose voucher source is "A" or
        // "B" raises an exception naming its bill number.
        for (Map.Entry<Long, String> entry : updateIdsMap.entrySet()) {
            Long recordID = entry.getKey();
            String billNo = entry.getValue();
            if (hasVoucher(recordID, vouSourceMap)) {
                String msg = String.format(ResManager.loadKDString("\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u5df2\u751f\u6210\u51ed\u8bc1\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a%1$s", "PurUnWriteOffServiceProcess_1", "fi-cal-business"), billNo);
                throw new KDBizException( msg);
            }
        }
    }

    /**
     * 销售拆单成本记录分录处理
     */
    protected void dealSalOutCostRecordDetal(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap) {
    }

    /**
     * 销售拆单生成B记录分录子表构建
     */
    protected void buildCostRecordBDetail(Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordB, boolean isNewB) {
    }

    /**
     * 关联关系
     */
    private void buildRelation(DynamicObject oldCostRecordInfo, DynamicObject newRecordA, DynamicObject newRecordB) {
        // Builds, per business bill entry id, the father and ancestor ids of the source record. A
        // zero ancestor bill or entry id falls back to the source record or entry itself, so the
        // root stays the root after any number of splits.
        Map<Long, RelationIds> billRelationIds = new HashMap<>();
        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        long fatherBillId = oldCostRecordInfo.getLong("id");
        for (DynamicObject dynamic: entrys) {
            long fatherEntryId = dynamic.getLong("id");
            long bizbillEntryId = dynamic.getLong("bizbillentryid");
            long ancestorBillId = dynamic.getLong("ancestorbillid");
            long ancestorEntryId = dynamic.getLong("ancestorentryid");
            if (ancestorBillId == 0L) {
                ancestorBillId = fatherBillId;
            }
            if (ancestorEntryId == 0) {
                ancestorEntryId = fatherEntryId;
            }
            RelationIds relationIds = new RelationIds();
            relationIds.setFatherBillid(fatherBillId);
            relationIds.setFatherEntryid(fatherEntryId);
            relationIds.setAncestorBillid(ancestorBillId);
            relationIds.setAncestorEntryid(ancestorEntryId);
            billRelationIds.put(bizbillEntryId, relationIds);
        }
        // relationParent changes the entries in place, so the A and B objects held by
        // splitCostRecord receive the ancestor ids even though the return values are not kept.
        newRecordA = relationParent(newRecordA, billRelationIds);
        newRecordB = relationParent(newRecordB, billRelationIds);
    }

    private DynamicObject relationParent(DynamicObject newRecord, Map<Long, RelationIds> billRelationIds) {
        // A null record, which happens when B was emptied, or an empty relation map leaves the
        // record unchanged.
        if (newRecord == null || billRelationIds.isEmpty()) {
            return newRecord;
        }
        DynamicObjectCollection entrys = newRecord.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            long bizbillEntryId = entry.getLong("bizbillentryid");
            RelationIds relationIds = billRelationIds.get(bizbillEntryId);
            // Entries are matched only by bizbillentryid, so each entry of A and B must have a
            // counterpart among the source entries.
            entry.set("ancestorbillid", relationIds.getAncestorBillid());
            entry.set("ancestorentryid", relationIds.getAncestorEntryid());
        }
        return newRecord;
    }

    /**
     * 计算分录金额、数量
     */
    protected void calculateEntry(DynamicObject oldEntryInfo, DynamicObject aEntry, DynamicObject bEntry, DynamicObject writeOffInvEntry) {

    }


    /**
     * 拷贝一条核算记录
     */
    protected DynamicObject cloneCostRecord(DynamicObject oldCostRecordInfo) {
        // The new object is created from getCostRecordEntity, so a subclass that overrides it gets
        // clones of its own entity type; the values are copied with DynamicObjectUtils.copy.
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(getCostRecordEntity());
        DynamicObjectUtils.copy(oldCostRecordInfo, newRecord);
        return newRecord;
    }


    /**
     * 保存核算记录
     */
    protected void saveCostRecordInfo(DynamicObject costRecords) {
        // A null record is skipped silently. Otherwise the record is saved, the ids returned by
        // the save are added to the white list, and the id and bill number are logged.
        if (costRecords == null) {
            return;
        }
        Object[] saveInfos = SaveServiceHelper.save(new DynamicObject[]{costRecords});
        createIepBusinesstask(saveInfos);
        logger.info("saveCostRecordInfo=" + costRecords.getPkValue() + "," + costRecords.getString("billno"));
    }

    /**
     * splitCostRecord calls this for every new A record right before buildRelation. The base body
     * does nothing, so the voucher flags stay as cloned unless a subclass sets them.
     */
    protected void setABillVoucherFlag(DynamicObject newCostRecord) {
    }

    /**
     * splitCostRecord calls this only when it created a new B, passing the A record's
     * istempvoucher value. The base body does nothing.
     */
    protected void setBBillVoucherFlag(DynamicObject newCostRecord, boolean istempVoucher) {
    }

    /**
     * 核销单及核销参数对成本的影响
     */
    protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill) {
    }

    /**
     * 获取核算期间
     */
    protected DynamicObject getPeriod(Date writeOffDate, Long costAccountID) {
        // The period is looked up by date within the cost account's own calendar, so the same date
        // can map to different period ids for different accounts.
        return PeriodHelper.getPeriodByDate(writeOffDate, costAccountID);
    }

    /**
     * 计算核销日期(A单)
     * 取成本记录记账日期与核销方单据记账日期中最晚的日期，且不早于当前期间开始日期
     */
    protected Date getWriteOffDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // The result is the latest of the record's bookdate and the counter bills' bookdates,
        // raised to the begin date of the account's current period. For example, with bookdate on
        // day 3, a counter bill booked on day 10 and a current period starting on day 15, the
        // result is day 15.
        Date costRecordDate = newRecordA.getDate("bookdate");//成本记录日期
        Date arapDate = getWriteOffAssistMaxDate(newRecordA, groupMap);
        long costAccountID = newRecordA.getLong("costaccount.id");//成本账簿
        String costAcctNum = newRecordA.getString("costaccount.number");
        Date firstDate = null;
        // Any failure while reading the current period becomes a business exception that names the
        // cost account number.
        try {
            firstDate = PeriodHelper.getCurrentPeriod(costAccountID).getDate("begindate");
        } catch (Exception e) {
            String acctPeriodMsg = ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u201c%1$s\u201d\u672a\u7ed3\u675f\u521d\u59cb\u5316\u3002","AbstractWriteOffServiceProcess_4","fi-cal-business");
            acctPeriodMsg = String.format(acctPeriodMsg,costAcctNum);
            throw new KDBizException(acctPeriodMsg);
        }
        Date maxDate = costRecordDate;
        // A null counter-bill date, when no write-off entries match, leaves the record's own
        // bookdate as the candidate.
        if (arapDate != null && maxDate.before(arapDate)) {
            maxDate = arapDate;
        }
        if (maxDate.before(firstDate)) {
            maxDate = firstDate;
        }
        return maxDate;
    }

    /**
     * 取核销方单据记账日期中最晚的日期
     */
    private Date getWriteOffAssistMaxDate(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap) {
        // For each entry of the record, this finds the write-off row by its bizbillentryid and
        // looks up the bookdate of every counter bill in that row. It returns the latest date, or
        // null when no write-off entries match.
        Date maxDate = null;
        DynamicObjectCollection coll = newRecordA.getDynamicObjectCollection(vEntry);
        Map<Long, Date> billIdBookDateMap = getBillIdBookDateMap(groupMap, coll);
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) continue;
            DynamicObjectCollection entry1 = writeOffInfo.getDynamicObjectCollection(vEntry);
            if (entry1 == null || entry1.isEmpty()) continue;
            for (DynamicObject writeOffEntry : entry1) {
                Long billId = writeOffEntry.getLong(vassBillIdKey);
                Date bookDate = billIdBookDateMap.get(billId);
                if (maxDate == null) {
                    maxDate = bookDate;
                } else {
                    if (maxDate.before(bookDate)) {
                        maxDate = bookDate;
                    }
                }
            }

        }
        return maxDate;
    }

    private Map<Long, Date> getBillIdBookDateMap(Map<Long, DynamicObject> groupMap, DynamicObjectCollection coll) {
        // Counter bill ids are grouped by their entity key so that each entity is read once. For
        // example, entries on two bills of one entity and one bill of another give two OrmInputs.
        List<OrmInput> inputs = new ArrayList<>(16);
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(16);
        String entryBillType = "";
        for (DynamicObject entry : coll) {
            DynamicObject writeOffInfo = groupMap.get(entry.getLong("bizbillentryid"));
            if (writeOffInfo == null) continue;
            DynamicObjectCollection entry1 = writeOffInfo.getDynamicObjectCollection(vEntry);
            if (entry1 == null || entry1.isEmpty()) continue;
            for (DynamicObject writeOffEntry : entry1) {
                entryBillType = writeOffEntry.getString(vapTypeValue);
                Long billId = writeOffEntry.getLong(vassBillIdKey);
                Set<Long> billIds = entityBillIdsMap.computeIfAbsent(entryBillType, k -> new HashSet<>(16));
                billIds.add(billId);
            }

        }
        for (Map.Entry<String, Set<Long>> entry : entityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            QFilter billIdF = new QFilter("id","in",billIds);
            OrmInput input = new OrmInput(getClass().getName(), entity, "id,bookdate", billIdF.toArray());
            inputs.add(input);
        }
        // All the per-entity inputs are merged into one DataSet, and the id to bookdate map is
        // built from it. An id appearing in two entities would keep whichever row comes last.
        DataSet assBillDs = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        Map<Long, Date> billIdBookDateMap = new HashMap<>(16);
        for (Row row : assBillDs) {
            billIdBookDateMap.put(row.getLong("id"), row.getDate("bookdate"));
        }
        return billIdBookDateMap;
    }

    /**
     * 核销参数对B账的影响
     */
    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
    }

    protected Long getCostTypeId(DynamicObject entity) {
        // Reads the cost type id from the record's costaccount reference, which must be loaded.
        DynamicObject costAccountDynamic = entity.getDynamicObject("costaccount");
        long costTypeId = costAccountDynamic.getLong("costtype_id");
        return costTypeId;
    }

    public DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }

    /**
     * 获取所有的父单据ID
     */
    public Set<Long> getAllAncestorBillId(List<Long> childIds) {
        // An empty list returns null rather than an empty set, so callers must handle null. Only
        // the first entry's ancestor is read per record, and 0, marking a root record, is removed
        // from the result.
        if (childIds.isEmpty()) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "in", childIds);
        DynamicObject[] ancestorIdRecords = BusinessDataServiceHelper.load("cal_costrecord", "entry.ancestorbillid", new QFilter[]{idFilter});
        Set<Long> ancestorIds = new HashSet<>();
        for (DynamicObject record : ancestorIdRecords) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            if (recordEntry.size() > 0) {
                ancestorIds.add(recordEntry.get(0).getLong("ancestorbillid"));
            }
        }
        ancestorIds.remove(0L);
        return ancestorIds;
    }

    /**
     * 回写父单据核销字段
     */
    public void writeBackAncestorBillVerifyField(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Null or empty input is a no-op. The passed ancestorIds set is changed in place: every
        // ancestor that still has a split A record of writeofftype "B" that is neither charged off
        // nor a charge-off, within the given bills, is removed.
        if (ancestorIds == null || ancestorIds.isEmpty()) {
            return;
        }
        QFilter isInvoiceFilter = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        isInvoiceFilter.and("writeoffstatus", "=", "A");
        isInvoiceFilter.and("writeofftype", "=", "B");
        isInvoiceFilter.and("issplitcreate", "=", '1');
        isInvoiceFilter.and("bizbillid", "in", bizbillIds);
        isInvoiceFilter.and("ischargeoff", "=", '0');
        isInvoiceFilter.and("ischargeoffed", "=", '0');

        // The sharding hint limits the t_cal_calcostrecord lookup to the ancestor fid range and
        // only lasts for this try block.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ancestorIds))) {
            ctx.set();
            DynamicObject[] isInvoiceRecords = BusinessDataServiceHelper.load("cal_costrecord", "entry.ancestorbillid", new QFilter[]{isInvoiceFilter});
            for (DynamicObject invoiceRecord : isInvoiceRecords) {
                DynamicObjectCollection recordEntry = invoiceRecord.getDynamicObjectCollection("entry");
                if (recordEntry.size() > 0) {
                    ancestorIds.remove(recordEntry.get(0).getLong("ancestorbillid"));
                }
            }
        }

        // Every ancestor left over has no such A record, so its issubbillinvoiceverify flag is set
        // to false and saved.
        QFilter writeBackIds = new QFilter("id", "in", ancestorIds);
        DynamicObject[] writeBackRecords = BusinessDataServiceHelper.load("cal_costrecord", "issubbillinvoiceverify", new QFilter[]{writeBackIds});
        for (DynamicObject writeBackRecord : writeBackRecords) {
            writeBackRecord.set("issubbillinvoiceverify", false);
        }
        SaveServiceHelper.save(writeBackRecords);
    }

    /**
     * 将保存的核算记录id写入白名单
     */
    protected void createIepBusinesstask(Object[] saveInfos) {
        // Each save result is cast to DynamicObject, so the array must hold entity objects. Their
        // ids are written to the white list under the cal_costrecord_subentity key.
        if (saveInfos == null || saveInfos.length == 0){
            return;
        }
        List<Long> billIds = new ArrayList<>(saveInfos.length);
        for (Object saveInfo : saveInfos) {
            DynamicObject info = (DynamicObject) saveInfo;
            billIds.add(info.getLong("id"));
        }
        WhiteListHelper.writeWhiteList("cal_costrecord_subentity",billIds);
    }

    /**
     * 设置核销结束期间
     */
    protected void setWriteOffEndPeriod() {
        // This loads the split records of each stored ancestor, limited to bizBillIds, together
        // with the ancestors themselves. The record's own id is checked first; then the first
        // entry whose ancestor has a stored period replaces it. Every loaded record is saved back,
        // changed or not.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancesBillIdWriteoffEndPeriodMap.keySet(), bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            Long writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(costRecordDyc.getLong("id"));
            if (writeEndPeriod != null) {
                costRecordDyc.set("writeoffendperiod", writeEndPeriod);
            }
            DynamicObjectCollection entryDycs = costRecordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                writeEndPeriod = ancesBillIdWriteoffEndPeriodMap.get(entryDyc.getLong("ancestorbillid"));
                if (writeEndPeriod != null) {
                    costRecordDyc.set("writeoffendperiod", writeEndPeriod);
                    break;
                }
            }
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    /**
     * 清除核销结束期间
     */
    protected void clearWriteOffEndPeriod(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        // Uses the same record set as setWriteOffEndPeriod, but sets writeoffendperiod to 0 on
        // every record, and saves all of them.
        List<DynamicObject> allCostRecordDycs = getAllCostRecordDycs(ancestorIds, bizBillIds);
        for (DynamicObject costRecordDyc : allCostRecordDycs) {
            costRecordDyc.set("writeoffendperiod", 0L);
        }
        SaveServiceHelper.save(allCostRecordDycs.toArray(new DynamicObject[0]));
    }

    /**
     * 根据子单情况回置父单核销状态及拆单标记
     */
    protected void setFatherRecordUnWriteoff(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        //父单据核销期间
        Map<Long/*ancestorbillid*/, Long/*writeOffperiod*/> writeOffPeriodMap = new HashMap<>(ancestorIds.size());
        // This maps each parent to its own write-off period so that children can be compared with
        // it below.
        QFilter q = new QFilter("id", "in", ancestorIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,writeoffperiod", q.toArray(), null);
        try {
            for (Row row : dataSet) {
                writeOffPeriodMap.put(row.getLong("id"), row.getLong("writeoffperiod"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // Split children with status A or B of the given bills. A parent is marked as having a
        // current-period child only when a child's period equals the parent's period.
        q = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        q.and("issplitcreate", "=", true);
        q.and("writeoffstatus", "in", new String[]{"A", "B"});
        q.and("bizbillid", "in", bizbillIds);
        //本期有子单的父单
        Set<Long> hasCurPeriodChildSet = new HashSet<>(16);
        Set<Long> hasChildSet = new HashSet<>(16);
        dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "writeoffperiod," + "entry.ancestorbillid", q.toArray(), null);
        try {
            for (Row row : dataSet) {
                if (row.getLong("writeoffperiod").longValue() == writeOffPeriodMap.get(row.getLong("entry.ancestorbillid")).longValue()) {
                    hasCurPeriodChildSet.add(row.getLong("entry.ancestorbillid"));
                }
                hasChildSet.add(row.getLong("entry.ancestorbillid"));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        List<Object[]> paramList = new ArrayList<>(16);
        // A parent with no child in its own period gets status "B" back. For example, a parent in
        // period 5 whose children are all in period 7 is reset to "B" but keeps its split flag.
        for (Long id : ancestorIds) {
            if (hasCurPeriodChildSet.contains(id)){
                continue;
            }
            paramList.add(new Object[]{id});
        }
        if (!paramList.isEmpty()) {
            //父单核销状态置为B
            String sql = "update t_cal_calcostrecord set fwriteoffstatus = 'B' where fid = ?";
            // These updates are written with SQL directly against t_cal_calcostrecord by id,
            // bypassing the entity save path and the white list.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        paramList.clear();
        // A parent with no split child at all in these bills loses its split flag.
        for (Long id : ancestorIds) {
            if (hasChildSet.contains(id)){
                continue;
            }
            paramList.add(new Object[]{id});
        }
        if (!paramList.isEmpty()) {
            //未拆单
            String sql = "update t_cal_calcostrecord set fissplit = '0' where fid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
    }

    /**
     * Children are matched by entry ancestor and, when bizBillIds is given, by bill; parents are
     * loaded by id with no bill filter. Together they give the record set that the end-period
     * methods change.
     */
    private List<DynamicObject> getAllCostRecordDycs(Set<Long> ancestorIds, Set<Long> bizBillIds) {
        List<DynamicObject> allCostRecordDycs = new ArrayList<>(16);
        QFilter ancestBillIdf = new QFilter("entry.ancestorbillid","in",ancestorIds);
        if (bizBillIds!=null && !bizBillIds.isEmpty()){
            ancestBillIdf.and("bizbillid","in",bizBillIds);
        }
        DynamicObject[] subCostRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod,entry.ancestorbillid", new QFilter[]{ancestBillIdf});
        allCostRecordDycs.addAll(Arrays.asList(subCostRecordDycs));
        QFilter idf = new QFilter("id", "in", ancestorIds);
        DynamicObject[] costRecordDycs = BusinessDataServiceHelper.load("cal_costrecord",
                "id,writeoffendperiod,entry.ancestorbillid",
                new QFilter[]{idf});
        allCostRecordDycs.addAll(Arrays.asList(costRecordDycs));
        return allCostRecordDycs;
    }

    /**
     * 删除没有同期间A单的B单
     */
    protected void deleteRecordB(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        //过滤出父单为ancestorIds，核销记录为B的核算记录
        QFilter qb = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        // Split B records are left-joined to split A records on period, bill and cost account. A B
        // with no A in the same period ends up with a null aid and is deleted through the
        // subentity entity.
        qb.and("issplitcreate", "=", true);
        qb.and("writeoffstatus", "=", "B");
        qb.and("bizbillid", "in", bizbillIds);
        //过滤出父单为ancestorIds，核销记录为A的核算记录
        QFilter qa = new QFilter("entry.ancestorbillid", "in", ancestorIds);
        qa.and("issplitcreate", "=", true);
        qa.and("writeoffstatus", "=", "A");
        qa.and("bizbillid", "in", bizbillIds);
        // Both source data sets and the join are opened in try-with-resources, so they are closed
        // even when the deletion throws.
        try (DataSet dataSetB = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod,bizbillid,costaccount", qb.toArray(), null);
             DataSet dataSetA = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "id,writeoffperiod,bizbillid,costaccount", qa.toArray(), null)){
            try (DataSet joinSet = dataSetB.leftJoin(dataSetA).on("writeoffperiod", "writeoffperiod").on("bizbillid", "bizbillid").on("costaccount", "costaccount").select(new String[]{"id as bid"}, new String[]{"id as aid"}).finish()){
                Set<Long> delbid = new HashSet<>();
                for (Row row : joinSet) {
                    Long aid = row.getLong("aid");
                    if(aid == null){
                        //当前B单没有相同核销期间的A单
                        delbid.add(row.getLong("bid"));
                    }
                }
                if(!delbid.isEmpty()){
                    QFilter filter6 = new QFilter("id", "in", delbid);
                    DeleteServiceHelper.delete("cal_costrecord_subentity", filter6.toArray());
                }
            }
        }
    }

    /**
     * 增加新增B单，或对新增特定分录
     */
    protected void addNewRecordB(DynamicObject[] costRecords, Set<Long> noWriteChildEntryIds) {
        // This makes sure that, for each A record given, every later period that has a split A
        // record of the same ancestor, bill and account also has a B record carrying the A's
        // entries. The records are sorted by period first, so an earlier A creates the missing
        // later B records and a later A only adds entries to them. noWriteChildEntryIds loses
        // every A entry id that receives a B counterpart.
        sortCostRecdDycsWriteOffPeriodAsc(costRecords);
        //父id分组，及A单核销期间-核销日期
        Map<Long, Map<Long, Date>> ancIdAfterAPeriodDateMap = new HashMap<>(16);
        Set<Long> ancestorIds = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        //最小核销期间
        Long minWriteOffPeriod = 0L;
        // A minimum of 0 counts as unset; periods 7, 5 and 9 leave 5 as the lower bound for both
        // queries below.
        for (DynamicObject infoA : costRecords) {
            Long ancId = infoA.getDynamicObjectCollection("entry").get(0).getLong("ancestorbillid");
            Long bizBillId = infoA.getLong("bizbillid");
            Long writeOffPeriod = infoA.getDynamicObject("writeoffperiod").getLong("id");
            Long costAccountId = infoA.getDynamicObject("costaccount").getLong("id");
            ancestorIds.add(ancId);
            bizBillIds.add(bizBillId);
            if (minWriteOffPeriod == 0){
                minWriteOffPeriod = writeOffPeriod;
            }else if (minWriteOffPeriod.compareTo(writeOffPeriod)>0){
                minWriteOffPeriod = writeOffPeriod;
            }
            acctIds.add(costAccountId);
        }
        //查询最小核销期间及之后的子单A，按核销日期排序
        QFilter afterAFilter = new QFilter("writeoffperiod",">=",minWriteOffPeriod);
        // The A records from the minimum period on are grouped as ancestor to period to date.
        // Because the rows are sorted by writeoffdate ascending, the latest date in each period is
        // the one that stays.
        afterAFilter.and("bizbillid","in",bizBillIds);
        afterAFilter.and( "costaccount","in",acctIds);
        afterAFilter.and("writeoffstatus","=","A");
        afterAFilter.and("issplitcreate","=",true);
        afterAFilter.and("entry.ancestorbillid","in",ancestorIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "writeoffperiod,writeoffdate,entry.ancestorbillid ancestorbillid", afterAFilter.toArray(),
                "writeoffdate asc");
        try {
            for (Row row : dataSet) {
                Map<Long,Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.computeIfAbsent(row.getLong("ancestorbillid"), k -> new HashMap<>(16));
                afterAPeriodDateMap.put(row.getLong("writeoffperiod"), row.getDate("writeoffdate"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // This local generator on t_cal_calcostrecord issues the header and entry ids of new B
        // records; it hides the entry-table field generator only inside this method.
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecord");
        Set<Long> existBIds = new HashSet<>(16);
        // Each existing B removes its period from the ancestor's map and is recorded in existBIds.
        // What remains in the map are the periods that have an A record but no B record yet.
        QFilter afterBFilter = new QFilter("writeoffperiod",">=",minWriteOffPeriod);
        afterBFilter.and("bizbillid","in",bizBillIds);
        afterBFilter.and("costaccount","in",acctIds);
        afterBFilter.and("writeoffstatus","=","B");
        afterBFilter.and("issplitcreate","=",true);
        afterBFilter.and("calbilltype","=",calBillType);
        afterBFilter.and("entry.ancestorbillid","in",ancestorIds);
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,writeoffperiod,entry.ancestorbillid ancestorbillid", afterBFilter.toArray(),null);
        try {
            for (Row row : dataSet1) {
                Long bAncestorBillId = row.getLong("ancestorbillid");
                Long bWriteOffPeriodId = row.getLong("writeoffperiod");
                Map<Long,Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.get(bAncestorBillId);
                // An ancestor with no A rows gets a throwaway empty map, so the containsKey check
                // stays false.
                afterAPeriodDateMap=afterAPeriodDateMap==null?new HashMap<>(16):afterAPeriodDateMap;
                if (afterAPeriodDateMap.containsKey(bWriteOffPeriodId)){
                    afterAPeriodDateMap.remove(bWriteOffPeriodId);
                    existBIds.add(row.getLong("id"));
                }
            }
        } finally {
            if (dataSet1 != null) {
                dataSet1.close();
            }
        }
        // The field list matches the entity that getCostRecordEntity names, so the existing B
        // records load with the details a subclass entity may need.
        boolean hasDetail = getCostRecordEntity().equals("cal_costrecord_subentity");
        DynamicObject[] existBInfos = BusinessDataServiceHelper.load(getCostRecordEntity(),
                getCostReorcdField(hasDetail),
                new QFilter("id", "in", existBIds).toArray());
        //已经存在的B单数据
        Map<Long, List<DynamicObject>> existAncIdBDycsMap =  new HashMap<>(16);
        // Existing B records are grouped by the ancestor of their first entry; addNewRecordBEntry
        // uses the groups to find the B records of each A record.
        for (DynamicObject existBInfo : existBInfos) {
            Long ancId = existBInfo.getDynamicObjectCollection("entry")
                .get(0).getLong("ancestorbillid");
            List<DynamicObject> existBDycs = existAncIdBDycsMap.computeIfAbsent(ancId, k->new ArrayList<>(16));
            existBDycs.add(existBInfo);
        }
        // These are shared across all A records. addNewEntryBIds holds the B entry ids appended in
        // this call, needAddEntryA2BIdMap maps an A entry id to the appended B entry that receives
        // its amounts, and entryAddParamList collects the rows for entryAddSql.
        Set<Long> addNewEntryBIds = new HashSet<>(16);
        Map<Long,Long> needAddEntryA2BIdMap = new HashMap<>(4);
        List<Object[]> entryAddParamList = new ArrayList<>(4);
        if (!ancIdAfterAPeriodDateMap.isEmpty()) {
            //查询期间年份及期间号
            Set<Long> afterAPeriodIds = new HashSet<>(16);
            for (Map<Long, Date> periodDateMap : ancIdAfterAPeriodDateMap.values()) {
                afterAPeriodIds.addAll(periodDateMap.keySet());
            }
            Map<Long,Integer> periodNumberMap = new HashMap<>(16);
            DataSet dataSet2 = QueryServiceHelper.queryDataSet(getClass().getName(),
                "bd_period", "id,periodyear,periodnumber",
                new QFilter("id","in",afterAPeriodIds).toArray(), null);
            try {
                for (Row row : dataSet2) {
                    int period = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                    periodNumberMap.put(row.getLong("id"), period);
                }
            } finally {
                if (dataSet2 != null) {
                    dataSet2.close();
                }
            }
            Set<DynamicObject> newInfoBs = new HashSet<>(16);
            Map<Long, List<DynamicObject>> newBAncIdDycsMap =  new HashMap<>(16);
            for (DynamicObject infoA : costRecords) {
                Long ancId = infoA.getDynamicObjectCollection("entry")
                    .get(0).getLong("ancestorbillid");
                Map<Long, Date> afterAPeriodDateMap = ancIdAfterAPeriodDateMap.get(ancId);
                afterAPeriodDateMap = afterAPeriodDateMap==null?new HashMap<>(16):afterAPeriodDateMap;
                long aWriteOffPeriod = infoA.getLong("writeoffperiod_id");
                // The loop runs over a copy so periods can be removed from the live map. Each
                // remaining period at or after the A record's period gets one new B cloned from
                // the A.
                for (Map.Entry<Long, Date> afterAPeriodDateEnt : new ArrayList<>(afterAPeriodDateMap.entrySet())) {
                    Long afterANoBPeriod = afterAPeriodDateEnt.getKey();
                    if (aWriteOffPeriod > afterANoBPeriod) {
                        continue;
                    }
                    DynamicObject infoB = cloneCostRecord(infoA);
                    for (DynamicObject entryA : infoA.getDynamicObjectCollection("entry")) {
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                    infoB.set("writeoffperiod_id", afterANoBPeriod);
                    infoB.set("writeoffdate", afterAPeriodDateEnt.getValue());
                    infoB.set("writeoffstatus", "B");
                    infoB.set("writeofftype", null);
                    // The base number is the part before "-A", so "SRC-A-202305-001" becomes "SRC"
                    // and a B for period 202307 is numbered "SRC-B-202307". writeofftype is
                    // cleared on the clone.
                    String srcBillNo = infoA.getString("billno").split("-A")[0];
                    infoB.set("billno", srcBillNo + "-B-" + periodNumberMap.get(afterANoBPeriod));
                    newInfoBs.add(infoB);
                    // Fresh ids are set on the header and on every cloned entry, so the save
                    // inserts new rows instead of overwriting the source A.
                    infoB.set("id",idGenerator.getId());
                    for (DynamicObject entry : infoB.getDynamicObjectCollection("entry")) {
                        entry.set("id",idGenerator.getId());
                    }
                    // Removing the period means a later A record of the same ancestor cannot
                    // create a second B for that period; it will add its entries to the new B
                    // through newBAncIdDycsMap instead.
                    afterAPeriodDateMap.remove(afterANoBPeriod);
                    existBIds.add(infoB.getLong("id"));
                    //同时缓存本次新建B
                    List<DynamicObject> newBDycs = newBAncIdDycsMap.computeIfAbsent(ancId, k->new ArrayList<>(16));
                    newBDycs.add(infoB);
                }
                // Existing B records are handled first and then the new ones, and both go through
                // the same entry-matching routine.
                List<DynamicObject> existBDycs = existAncIdBDycsMap.get(ancId);
                //处理已有B单
                addNewRecordBEntry(existBDycs, infoA, noWriteChildEntryIds, addNewEntryBIds, needAddEntryA2BIdMap, entryAddParamList);
                //同时处理新B单
                List<DynamicObject> newBDycs = newBAncIdDycsMap.get(ancId);
                addNewRecordBEntry(newBDycs, infoA, noWriteChildEntryIds, addNewEntryBIds, needAddEntryA2BIdMap, entryAddParamList);
            }
            if (!newInfoBs.isEmpty()) {
                SaveServiceHelper.save(newInfoBs.toArray(new DynamicObject[0]));
            }
        }
        // All loaded existing B records are saved, including those that received no new entry.
        if (existBInfos.length > 0) {
            //批量保存已有B单及新增的B分录
            SaveServiceHelper.save(existBInfos);
        }
        // The amount additions run after the saves, so the newly appended B entries already exist
        // when the UPDATE statements add to them.
        if (!entryAddParamList.isEmpty()){
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),entryAddSql,entryAddParamList);
        }
        if (!needAddEntryA2BIdMap.isEmpty()) {
            List<Object[]> detailAddParamList = new ArrayList<>(4);
            // For each A entry mapped to an appended B entry, each detail row of the A entry is
            // added into the B entry's detail row with the same cost sub-element.
            DataSet dataSet2 = QueryServiceHelper.queryDataSet("AbstractWriteOffServiceProcess_addNewRecordB",
                "cal_costrecord_detail", "id,entryid,costsubelement,actualcost,unitactualcost,baseqty,standardcost,unitstandardcost",
                new QFilter("entryid", "in", needAddEntryA2BIdMap.keySet()).toArray(), null);
            for (Row info : dataSet2) {
                detailAddParamList.add(new Object[]{info.getBigDecimal("baseqty"), info.getBigDecimal("actualcost"),
                        info.getBigDecimal("standardcost"), needAddEntryA2BIdMap.get(info.getLong("entryid")), info.getLong("costsubelement")});
            }
            if (!detailAddParamList.isEmpty()){
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),detailAddSql,detailAddParamList);
            }
        }
    }

    /**
     * 根据核销期间正序进行排序
     * @param costRecords 待排序核算记录
     */
    private void sortCostRecdDycsWriteOffPeriodAsc(DynamicObject[] costRecords) {
        // The array is sorted in place, so the caller's array is reordered too. The sort is stable
        // for equal period ids.
        Arrays.sort(costRecords, new Comparator<DynamicObject>() {

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                if (o1.getLong("writeoffperiod_id") < o2.getLong("writeoffperiod_id")) {
                    return -1;
                }
                if (o1.getLong("writeoffperiod_id") > o2.getLong("writeoffperiod_id")) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private void addNewRecordBEntry(List<DynamicObject> existBDycs, DynamicObject infoA, Set<Long> noWriteChildEntryIds, Set<Long> addNewEntryBIds, Map<Long, Long> needAddEntryA2BIdMap, List<Object[]> entryAddParamList) {
        // A null or empty list is a no-op. Only B records whose period is not earlier than the A's
        // period are handled, and A entries are matched to B entries by ancestorentryid.
        if (existBDycs==null ||existBDycs.isEmpty()){
            return;
        }
        Set<DynamicObject> infoBs = new HashSet<>(16);
        DynamicObjectCollection entryAs = infoA.getDynamicObjectCollection("entry");
        long aWriteOffPeriod = infoA.getLong("writeoffperiod_id");
        for (DynamicObject infoB : existBDycs) {
            long bWriteOffPeriod = infoB.getLong("writeoffperiod_id");
            if (bWriteOffPeriod < aWriteOffPeriod){
                //跳过核销期间早于A单的B单
                continue;
            }
            boolean needSave = false;
            DynamicObjectCollection entryBs = infoB.getDynamicObjectCollection("entry");
            for (DynamicObject entryA : entryAs) {
                boolean hasA = false;
                for (DynamicObject entryB : entryBs) {
                    if (entryB.getLong("ancestorentryid")!=entryA.getLong("ancestorentryid")){
                        continue;
                    }
                    //新增的B分录，需要将核销金额等累加到对应分录及明细
                    if (addNewEntryBIds.contains(entryB.getLong("id"))){
                        needAddEntryA2BIdMap.put(entryA.getLong("id"),entryB.getLong("id"));
                        buildEntryBAddParams(entryA, entryAddParamList, entryB.getLong("id"));
                        noWriteChildEntryIds.remove(entryA.getLong("id"));
                    }
                    hasA = true;
                    break;
                }
                //此A单分录没有对应的B单分录
                if (!hasA){
                    // An A entry with no counterpart is copied into the B record with a new id
                    // taken from the field generator. The copy already carries the A amounts, so
                    // no addition is queued for it.
                    DynamicObject newEntry = entryBs.addNew();
                    DynamicObjectUtils.copy(entryA, newEntry);
                    Long entryid = idGenerator.getId();
                    newEntry.set("id", entryid);
                    addNewEntryBIds.add(entryid);
                    needSave = true;
                    noWriteChildEntryIds.remove(entryA.getLong("id"));
                }
            }
            if (needSave){
                infoBs.add(infoB);
            }
        }
        if (!infoBs.isEmpty()){
            Map<Long,String> recordBMap = new HashMap<>(16);
            for (DynamicObject info : infoBs) {
                recordBMap.put(info.getLong("id"),info.getString("billno"));
            }
            // The voucher check runs on every changed B before the caller saves it, so a B that
            // already has a voucher makes the whole call fail before anything is written.
            checkVoucher(recordBMap);
        }
    }

    private void buildEntryBAddParams(DynamicObject entryA, List<Object[]> entryParamList, long entryBid) {
        // The order matches the placeholders of entryAddSql: base quantity, material, process,
        // standard, fee, local tax, actual, manufacture, resource, then the B entry id.
        entryParamList.add(new Object[]{entryA.getBigDecimal("baseqty"), entryA.getBigDecimal("materialcost"),
            entryA.getBigDecimal("processcost"), entryA.getBigDecimal("standardcost"),entryA.getBigDecimal("fee"),entryA.getBigDecimal("localtax"),
                entryA.getBigDecimal("actualcost"), entryA.getBigDecimal("manufacturecost"), entryA.getBigDecimal("resource"), entryBid});
    }

    protected String getCostRecordEntity() {
        // Overriding this changes both the entity created by cloneCostRecord and the field list
        // that addNewRecordB uses to load existing B records.
        return "cal_costrecord";
    }

    /**
     * 校验当前业务账单是否可以反核销
     *
     * @param costRecords 参与此次反核销核算记录
     */
    protected void checkUnWriteOff(DynamicObject[] costRecords, ArrayList<Long> childIds, ArrayList<Long> childEntryIds,
                                   Set<Long> bizbillIds) {
        // A null array returns without filling the output collections. Otherwise childIds,
        // childEntryIds and bizbillIds are filled as a side effect, so callers should pass empty
        // collections.
        boolean hasVoucher = false;
        boolean lessCurrentPeriod = false;
        if (costRecords == null) {
            return;
        }
        int cSize = costRecords.length;
        Set<String> voucherbillNumber = new HashSet<>(cSize);
        Set<String> periodbillNumber = new HashSet<>(cSize);
        Set<Long> idSet = new HashSet<>(cSize);
        Set<Long> costAccountIdSet = new HashSet<>(16);
        for (DynamicObject record : costRecords) {
            idSet.add(record.getLong("id"));
            costAccountIdSet.add(record.getLong("costaccount.id"));
        }

        // Current periods and voucher sources are each fetched in one batch for all records
        // instead of per record.
        Map<Long, DynamicObject> curPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIdSet);
        Map<Long, List<String>> vouSourceMap = getVouSourceMap(idSet);
        //存在期间以前的成本记录及生成过凭证的成本记录,不允许进行反核销操作
        for (DynamicObject record : costRecords) {
            childIds.add(record.getLong("id"));
            bizbillIds.add(record.getLong("bizbillid"));
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                childEntryIds.add(entry.getLong("id"));
            }
            if (!hasVoucher)
                hasVoucher = hasVoucher(record, vouSourceMap);
            if (!lessCurrentPeriod)
                lessCurrentPeriod = lessCurrentPeriod(record, curPeriodMap);
            if (hasVoucher)
                voucherbillNumber.add(record.getString("billno"));
            if (lessCurrentPeriod)
                periodbillNumber.add(record.getString("billno"));
        }
        //若存在子拆单成本记录已生成凭证，不允许进行反核销操作
        if (hasVoucher) {
            String msg = String.format(ResManager.loadKDString("\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u5df2\u751f\u6210\u51ed\u8bc1\u3002\u5355\u636e\u7f16\u53f7\u4e3a\uff1a%1$s", "PurUnWriteOffServiceProcess_1", "fi-cal-business"), voucherbillNumber);
            throw new KDBizException( msg);
        }

        if (lessCurrentPeriod) {
            StringBuffer msg = new StringBuffer();
            msg.append(ResManager.loadKDString("\u53cd\u6838\u9500\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\u4e3a\uff1a\u6838\u9500\u62c6\u5355\u751f\u6210\u7684\u6210\u672c\u8bb0\u5f55\u7684\u671f\u95f4\u6216\u6838\u9500\u65e5\u671f\u4e3a\u5f80\u671f\u3002\u5355\u636e\u7f16\u53f7",
                    "PurUnWriteOffServiceProcess_2", "fi-cal-business"))
                    .append(periodbillNumber);
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 对应核算单是否已经生成过凭证。
     *
     * @param record 成本核算记录。
     */
    protected boolean hasVoucher(DynamicObject record, Map<Long, List<String>> vouSourceMap) {
        long recordID = record.getLong("id");
        return hasVoucher(recordID, vouSourceMap);
    }

    protected boolean hasVoucher(Long recordID, Map<Long, List<String>> vouSourceMap) {
        // A record without voucher rows returns false; only voucher sources "A" and "B" count, and
        // other sources are ignored.
        List<String> voucherSources = vouSourceMap.get(recordID);
        if (voucherSources == null) {
            return false;
        }
        for (String vouchersource : voucherSources) {
            if ("A".equals(vouchersource)
                    || "B".equals(vouchersource)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判定核算记录核销日期是否早于当前期间。
     */
    protected boolean lessCurrentPeriod(DynamicObject record, Map<Long, DynamicObject> curPeriodMap) {
        // A cost account with no current period never blocks. A write-off date equal to the
        // period's begin date counts as current, and only a strictly earlier date returns true.
        long costAccountID = record.getLong("costaccount.id");
        Date witeOffDate = record.getDate("writeoffdate");
        DynamicObject curPeriod = curPeriodMap.get(costAccountID);
        if(curPeriod==null){
            return false;
        }
        Date currentPeriodDate = curPeriod.getDate("begindate");
        if (witeOffDate.compareTo(currentPeriodDate) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * 批量查询核算成本记录是否生成凭证
     *
     * @param idSet 成本记录 id
     */
    protected Map<Long, List<String>> getVouSourceMap(Set<Long> idSet) {
        // One query on cal_voucher covers all ids, and several voucher rows for the same record
        // are collected into its list.
        Map<Long, List<String>> vouSourceMap = new HashMap<>(idSet.size());
        QFilter filter = new QFilter("costrecordid", "in", idSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_voucher", "costrecordid,vouchersource",
                new QFilter[]{filter});
        for (DynamicObject info : coll) {
            List<String> list = vouSourceMap.get(info.getLong("costrecordid"));
            if (list == null) {
                list = new ArrayList<>(16);
                vouSourceMap.put(info.getLong("costrecordid"), list);
            }
            list.add(info.getString("vouchersource"));
        }
        return vouSourceMap;
    }

    private String getCostRecordABillNo(String srcBillNo, Long bizBillId, Long writeOffPeriodId, Long costAccountId,
                                        int periodNumber, Long ancestorbillid) {
        // The next sequence is one more than the last dash segment of the highest existing A
        // number, found by a descending string sort. For example, "SRC-A-202305-002" gives "003".
        // A last segment of "A" or one that is not a number leaves "001", and the parse failure is
        // logged.
        String sn = "001";
        QFilter filters = new QFilter("bizbillid", "=", bizBillId);
        filters.and("writeoffperiod", "=", writeOffPeriodId);
        filters.and("writeoffstatus", "=", "A");
        filters.and("costaccount", "=", costAccountId);
        filters.and("ischargeoff", "=", Boolean.FALSE);
        filters.and("entry.ancestorbillid", "=", ancestorbillid);
        DynamicObjectCollection maxBillNoAinfos = QueryServiceHelper.query("cal_costrecord",
                "billno", filters.toArray(), "billno desc", 1);
        if (maxBillNoAinfos != null && !maxBillNoAinfos.isEmpty()) {
            String maxBillNo = maxBillNoAinfos.get(0).getString("billno");
            String[] billNoArrays = maxBillNo.split("-");
            int snum = 0;
            try {
                if (!"A".equals(billNoArrays[billNoArrays.length - 1])) {
                    snum = Integer.parseInt(billNoArrays[billNoArrays.length - 1]) + 1;
                }
            } catch (Exception e) {
                logger.info("\u5b50\u5355A\u4e3a\u5386\u53f2\u6570\u636e:" + maxBillNo);
            }
            if (snum > 0) {
                sn = String.valueOf(snum);
                // Numbers are zero-padded to three digits; from 1000 on, zeroCount is negative,
                // the loop does not run, and the number keeps four digits.
                int zeroCount = 3 - sn.length();
                StringBuilder zeroStr = new StringBuilder();
                for (int i = 0; i < zeroCount; i++) {
                    zeroStr.append("0");
                }
                sn = zeroStr + sn;
            }
        }
        String billNo = srcBillNo + "-A-" + periodNumber + "-" + sn;
        return billNo;
    }

    /**
     * A单生成后，处理之后期间的B单
     */
    private void handleAfterCostRecordB(Long writeOffPeriodId, Long bizBillId, Long costAccountId,
                                        DynamicObject newRecordA, DynamicObject oldCostRecordInfo,
                                        Map<Long, DynamicObject> groupMap, boolean isRedBill, Map<String, DynamicObject> oldCostRecordDetailMap, Map<String, DynamicObject> costRecordADetailMap, Long ancestorbillid) {
        // Loads the B records of later periods for the same bill, account, ancestor and
        // calBillType. Each one is checked for vouchers and adjusted by dealRecordB with the new
        // A, then deleted when empty or saved and given details otherwise.
        bizBillIds.add(bizBillId);
        QFilter q = new QFilter("writeoffperiod", ">", writeOffPeriodId);
        q.and("bizbillid", "=", bizBillId);
        q.and("writeoffstatus", "=", "B");
        q.and("costaccount", "=", costAccountId);
        q.and("calbilltype", "=", calBillType);
        q.and("entry.ancestorbillid", "=", ancestorbillid);
        DynamicObject[] afterPeriodRecordBs = BusinessDataServiceHelper.load("cal_costrecord",
                getCostReorcdField(), q.toArray());
        if (afterPeriodRecordBs == null || afterPeriodRecordBs.length == 0) {
            return;
        }
        // The sharding hint on bizbillid covers the deletes and saves inside the loop and ends
        // with the try block.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition("bizbillid", FilterType.eq, bizBillId))) {
            ctx.set();
            for (DynamicObject afterRecordB : afterPeriodRecordBs) {
                //校验是否生成凭证
                Map<Long, String> recordBMap = new HashMap<>(8);
                recordBMap.put(afterRecordB.getLong("id"), afterRecordB.getString("billno"));
                checkVoucher(recordBMap);
                //处理金额数量
                dealRecordB(newRecordA, afterRecordB, groupMap, isRedBill);
                if (afterRecordB.getDynamicObjectCollection("entry").size() == 0) {
                    //删除B单
                    DeleteServiceHelper.delete("cal_costrecord",
                        new QFilter("id", "=", afterRecordB.getLong("id")).toArray());

                    //核销结束期间暂存
                    DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
                    long srcBillId = oldCostRecordInfo.getLong("id");
                    // An emptied later B records its own period as the end period. The B records
                    // are loaded without an order, so if several become empty the map keeps the
                    // period of whichever is handled last.
                    long writeOffPeriodB = afterRecordB.getDynamicObject("writeoffperiod").getLong("id");
                    for (DynamicObject item : entrys) {
                        Long ancestorBillId = item.getLong("ancestorbillid");
                        if (ancestorBillId == 0L) {
                            ancestorBillId = srcBillId;
                        }
                        ancesBillIdWriteoffEndPeriodMap.put(ancestorBillId, writeOffPeriodB);
                    }
                } else {
                    SaveServiceHelper.save(new DynamicObject[]{afterRecordB});
                    // isNewB is false here because these B records already existed before this
                    // write-off.
                    buildCostRecordBDetail(oldCostRecordDetailMap, costRecordADetailMap, afterRecordB, false);
                }
            }
        }
    }

    private void checkWriteoffIsOver(DynamicObject oldCostRecordInfo, boolean isRedBill,
                                     Map<Long, DynamicObject> groupMap) {
        // A record that already has a write-off end period is treated as over-written-off before
        // its entries are checked.
        if (oldCostRecordInfo.getDynamicObject("writeoffendperiod") != null) {
            new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
            throw new KDBizException(new ErrorCode("5",ResManager.loadKDString("\u4e1a\u52a1\u6570\u636e\u591a\u6838\u9500\uff0c\u8bf7\u68c0\u67e5\u6838\u9500\u8bb0\u5f55\u3002", "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
        }
        DynamicObjectCollection entrys = oldCostRecordInfo.getDynamicObjectCollection("entry");
        // Entries without a write-off row count as zero. Absolute values are compared so that red
        // (negative) quantities follow the same rule; for example, baseqty -10 against a write-off
        // quantity of 12 fails because 12 is more than 10.
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = entrys.get(i);
            Long purEntryID = entry.getLong("bizbillentryid");
            DynamicObject writeOffInfo = groupMap.get(purEntryID);
            BigDecimal writeOffqty = BigDecimal.ZERO;
            if (writeOffInfo != null) {
                String baseQtyField = verifybaseqty;
                if (isRedBill) {
                    baseQtyField = assitVerifyBaseQty;
                }
                writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
            }
            BigDecimal baseqty = entry.getBigDecimal("baseqty");
            if (writeOffqty.abs().compareTo(baseqty.abs()) > 0) {
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                throw new KDBizException(new ErrorCode("5",ResManager.loadKDString("\u4e1a\u52a1\u6570\u636e\u591a\u6838\u9500\uff0c\u8bf7\u68c0\u67e5\u6838\u9500\u8bb0\u5f55\u3002", "AbstractWriteOffServiceProcess_2", "fi-cal-business")));
            }
        }
    }

    protected void addQueue() {
        // A null or empty writeOffInfos makes this a no-op. Otherwise the same action and
        // write-off records are sent again through the cal business service with the retry
        // parameter "1".
        if (writeOffInfos == null || writeOffInfos.length == 0) {
            return;
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("retry", "1");
        //重试标记
        DispatchServiceHelper.invokeBizService(
                "fi",
                "cal", "CalBizService",
                "doService", new Object[]{actionName, param, writeOffInfos});
    }

    /**
     * 校验相关业务单据是否已有已审核的核算记录
     */
    protected void checkBillAudit() {
        // Collects the main and counter bills of the four entity types that isSynBillEntity
        // accepts, keyed by bill id with their numbers. Each bill that has a cost record with
        // billstatus "C" is removed, and the loop stops early once none are left.
        Map<Long,String> billIdNumMap = new HashMap<>(16);
        for (DynamicObject wfDyc : writeOffInfos) {
            String mainBillEntity = wfDyc.getString("billtype");
            if (isSynBillEntity(mainBillEntity)){
                billIdNumMap.put(wfDyc.getLong("billid"),wfDyc.getString("billno"));
            }
            DynamicObjectCollection wfEntryDycs = wfDyc.getDynamicObjectCollection("entry");
            for (DynamicObject wfEntryDyc : wfEntryDycs) {
                String assBillEntity = wfEntryDyc.getString("e_billtype");
                if (isSynBillEntity(assBillEntity)){
                    billIdNumMap.put(wfEntryDyc.getLong("e_billid"),wfEntryDyc.getString("e_billno"));
                }
            }
        }
        QFilter bizBillIdFilter = new QFilter("bizbillid","in", billIdNumMap.keySet());
        QFilter billStatusFilter = new QFilter("billstatus","=","C");
        DataSet costRecordDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "bizbillid", new QFilter[]{bizBillIdFilter,billStatusFilter}, null);
        try {
            for (Row row : costRecordDs) {
                billIdNumMap.remove(row.getLong("bizbillid"));
                if (billIdNumMap.isEmpty()){
                    break;
                }
            }
        }finally {
            if (costRecordDs != null) {
                costRecordDs.close();
            }
        }
        // Any bill left over has no such cost record. The write-off is requeued through addQueue,
        // then the exception lists the missing bill numbers joined by the separator character.
        if (billIdNumMap.isEmpty()){
            return;
        }
        String msg = ResManager.loadKDString("\u672a\u627e\u5230\u5df2\u5ba1\u6838\u7684\u6838\u7b97\u6210\u672c\u8bb0\u5f55\uff0c\u8bf7\u67e5\u770b\u6838\u7b97\u4e1a\u52a1\u5904\u7406\u65e5\u5fd7\u6216\u7a0d\u540e\u91cd\u65b0\u6267\u884c\u3002", "AbstractWriteOffServiceProcess_0", "fi-cal-business");
        String billNo = String.join("\u3001",billIdNumMap.values());
        msg = msg+"\uff1a"+billNo;
        addQueue();
        throw new KDBizException(msg);
    }

    /**
     * 通过核销记录查询相关账单id
     *
     * @param wfRecordDycs 核销记录
     */
    protected Set<Long> getBizBillIdByWfRecord(DynamicObject[] wfRecordDycs) {
        // Gathers the main bill id and each entry's counter bill id; write-off records without
        // entries contribute only their main bill id.
        Set<Long> bizBillIds = new HashSet<>(16);
        for (DynamicObject wfRecordDyc : wfRecordDycs) {
            bizBillIds.add(wfRecordDyc.getLong("billid"));
            DynamicObjectCollection entry = wfRecordDyc.getDynamicObjectCollection("entry");
            if (entry==null || entry.isEmpty()){
                continue;
            }
            for (DynamicObject wfEntryDyc : entry) {
                bizBillIds.add(wfEntryDyc.getLong("e_billid"));
            }
        }
        return bizBillIds;
    }

    private boolean isSynBillEntity(String entity) {
        // Only these four inventory bill entities are checked for audited cost records in
        // checkBillAudit.
        return "im_purinbill".equals(entity)||
            "im_saloutbill".equals(entity) ||
            "im_mdc_ominbill".equals(entity)||"im_ospurinbill".equals(entity);
    }

    /**
     * 业务单据核销存在记录，但这些记录核算成本未生成凭证的，取消核销是否生成凭证标记
     *
     * @param ancestorIds 核算成本记录 父id
     * @param bizbillIds  业务单据 id
     */
    protected void writeBackIsVoucherUncheck(Set<Long> ancestorIds, Set<Long> bizbillIds) {
        // Works on a copy, so the caller's ancestor set is left unchanged. Both queries are
        // limited to the given bills and are unioned, covering split children of each ancestor and
        // the ancestors themselves.
        Set<Long> copyAncestorIds = new HashSet<>(ancestorIds);
        QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bizbillIds);
        QFilter ancFilter = new QFilter("entry.ancestorbillid", "in", copyAncestorIds);
        DataSet ancNoVouchDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                new QFilter[]{ancFilter, bizBillIdFilter}, null);

        QFilter filter = new QFilter("id", "in", copyAncestorIds);
        DataSet noVoucherDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "id,issplitcreate,entry.ancestorbillid,isinitbill,dischargetype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,isfeevoucher",
                new QFilter[]{filter, bizBillIdFilter}, null);
        noVoucherDataSet = noVoucherDataSet.union(ancNoVouchDataSet);
        for (Row row : noVoucherDataSet) {
            boolean isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("istempvoucher")
                    || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover")
                    || row.getBoolean("isfeevoucher");
            // For an initial bill whose dischargetype is BILLCOMECLEAR, istempvoucher is left out
            // of the check, so that flag alone does not count as a voucher.
            if (row.getBoolean("isinitbill") && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(row.getString("dischargetype"))) {
                isVoucher = row.getBoolean("isfivoucher") || row.getBoolean("isdischargevoucher") || row.getBoolean("iscostcarryover")
                        || row.getBoolean("isfeevoucher");
            }
            // A row with a voucher protects its ancestor: a split child removes its entry's
            // ancestor id and a root removes its own id. For example, if only child C of ancestor
            // P has isfivoucher set, P keeps fisvoucher.
            if (isVoucher) {
                if (row.getBoolean("issplitcreate")) {
                    copyAncestorIds.remove(row.getLong("entry.ancestorbillid"));
                } else {
                    copyAncestorIds.remove(row.getLong("id"));
                }
            }
        }
        if (!copyAncestorIds.isEmpty()) {
            // The remaining ids are joined into the IN list, and only rows whose fisvoucher is
            // currently '1' are changed to '0'; the emptiness check above guarantees the list is
            // not empty.
            DB.execute(DBRoute.of("cal"), "update t_cal_calcostrecord set fisvoucher = \'0\' where fid in (" + StringUtils.join(copyAncestorIds.toArray(), ',') + ") and fisvoucher = \'1\'");
        }
    }


    protected void queryCalWriteoffRecordIdChange(DynamicObject[] reLoadInfos) {
        // The ids of the reloaded write-off records are looked up in the id-change table, and each
        // FCONID is mapped to its FWRITEOFFDATE in wfid2CalWriteoffDateMap. splitCostRecord reads
        // that map in "extsys" mode, so this must run before splitting.
        Set<String> wfIds = new HashSet<>(4);
        for (DynamicObject reLoadInfo : reLoadInfos) {
            wfIds.add(reLoadInfo.getString("id"));
        }
        DataSet dataSet = DB.queryDataSet(getClass().getName(),
            CommonUtils.getCalDBRouteKey(),
            "select FCONID,FWRITEOFFDATE from T_CAL_WRITEOFFRECORD_IDCHANGE where FCONID in (" + String.join(",", wfIds) + ")");
        try {
            for (Row row : dataSet) {
                wfid2CalWriteoffDateMap.put(row.getLong("FCONID"), row.getDate("FWRITEOFFDATE"));
            }
        }finally {
            if (dataSet!=null){
                dataSet.close();
            }
        }
    }

    protected Set<Long> getAllBizBillIds(DynamicObject[] bizBills) {
        // Returns the same set of ids as getBizBillIdByWfRecord, reading each counter bill id
        // through the vassBillIdKey constant.
        Set<Long> allBizBillIds = new HashSet<>(16);
        for (DynamicObject info : bizBills) {
            allBizBillIds.add(info.getLong("billid"));
            DynamicObjectCollection writeEntryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject writeOffEntry : writeEntryColl) {
                allBizBillIds.add(writeOffEntry.getLong(vassBillIdKey));
            }

        }
        return allBizBillIds;
    }

    /**
     * Holds the father and ancestor bill and entry ids of one source entry; buildRelation fills
     * all four, and relationParent reads only the ancestor pair.
     */
    private static class RelationIds {
        private long fatherBillid;
        private long fatherEntryid;
        private long ancestorBillid;
        private long ancestorEntryid;

        public RelationIds() {
        }

        public long getFatherBillid() {
            return fatherBillid;
        }

        public void setFatherBillid(long fatherBillid) {
            this.fatherBillid = fatherBillid;
        }

        public long getFatherEntryid() {
            return fatherEntryid;
        }

        public void setFatherEntryid(long fatherEntryid) {
            this.fatherEntryid = fatherEntryid;
        }

        public long getAncestorBillid() {
            return ancestorBillid;
        }

        public void setAncestorBillid(long ancestorBillid) {
            this.ancestorBillid = ancestorBillid;
        }

        public long getAncestorEntryid() {
            return ancestorEntryid;
        }

        public void setAncestorEntryid(long ancestorEntryid) {
            this.ancestorEntryid = ancestorEntryid;
        }
    }

}
