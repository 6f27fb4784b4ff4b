/*
 * Gathers the results of one fee-sharing run in memory and then writes them all out in one
 * database transaction. Callers invoke the add methods once for each cost-record entry row that
 * receives an amount. Amounts are grouped into cost adjustment bills or inbound difference bills
 * by a key built from the row's attributes. Each call also queues parameter arrays for batch SQL
 * against the cost record tables, fee share detail objects and total-share-fee records. saveToDB
 * then numbers, saves and audits the bills, saves the records and runs the queued batches, ending
 * with the balance update. Every add call must come before saveToDB, because saveToDB only reads
 * these instance collections.
 */
package kd.fi.cal.business.calculate.in;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.DBUtil;

/**
 * Every field except the logger belongs to the instance, so the collected bills and SQL parameters
 * stay with one holder. Separate holders never share pending writes.
 */
public class FeeShareResultHolder {
    private static Log log = LogFactory.getLog(FeeShareResultHolder.class);
    private FeeShareConfigHelper feeShareConfigHelper;
    /**
     * Read once from the config helper in the constructor. It picks the bill create type, the last
     * part of the bill grouping key (book date or entry id) and the cost price source written to
     * cost record entries.
     */
    private boolean isActualFeeShare;
    //成本调整单
    private Map<String, DynamicObject> costAdjustBillMap = new HashMap<>(16);
    //入库差异单
    private Map<String, DynamicObject> stdDiffBillMap = new HashMap<>(16);
    //入库差异单，审核时传入的成本明细参数
    private List<CostAdjustDetailParams> stdDiffBillDetailParams = new ArrayList<>(16);
    //费用分摊总记录单
    private List<DynamicObject> totalShareFeeRecords = new ArrayList<>(16);
    //需要更新成本明细的成本记录单据头ID集合
    private Set<Long> costRecordAmtUpdateIds = new HashSet<>(16);
    //需要更新成本明细的成本记录分录ID集合
    private Set<Long> costRecordAmtUpdateEntryIds = new HashSet<>(16);
    //需要重新计算核算要素总成本的分录行ID集合
    private Set<Long> needCalCostRecordAmtEntryIds = new HashSet<>(16);
    //批量更新成本记录明细表
    private List<Object[]> costRecordDetailUpdateParams = new ArrayList<>(16);
    /**
     * Each element is an {entryId, subElementId} pair. It is added together with the matching
     * costRecordDetailUpdateParams element, so both lists always have the same length.
     */
    private List<Object[]> costRecordDetailUnitCostUpdateParams = new ArrayList<>(16);
    /**
     * Each element follows the order of COSTRECORD_ENTRY_UPDATESQL: actual cost, material, fee and
     * process deltas, price source, designated flag, entry id. It is filled only for entries that
     * are not calculated by cost element.
     */
    private List<Object[]> costRecordEntryCostUpdateParams = new ArrayList<>(16);
    /**
     * Holds one {entryId} element for each element of costRecordEntryCostUpdateParams, so unit
     * costs are recomputed for exactly the entries whose totals change.
     */
    private List<Object[]> costRecordEntryUnitCostUpdateParams = new ArrayList<>(16);
    //费用分摊明细表
    private List<DynamicObject> feeShareDetails = new ArrayList<>(16);
    //预估费用单分摊明细表，批量插入参数
    private List<Object[]> insertEstFeeShareDetailParams = new ArrayList<>(16);
    //成本记录分录累计分摊费用更新参数
    private List<Object[]> costRecordTotalFeeParams = new ArrayList<>(16);
    /**
     * Holds the cost record header ids of the rows in costRecordTotalFeeParams. It is used only as
     * the fid range in the sharding hint around the total-fee batch.
     */
    private Set<Long> costRecordTotalFeeIds = new HashSet<>(16);
    //成本记录分录成本价来源及指定成本更新参数
    private List<Object[]> costRecordCostPriceSourceUpdateParams = new ArrayList<>(16);
    /**
     * Every batch statement in saveToDB4CostRecord runs on this "cal" route.
     */
    private DBRoute calRoute = new DBRoute("cal");
    //累计分摊费用更新
    private static final String COSTRECORD_TOTALFEE_UPDATESQL = "update t_cal_calcostrecordentry set " +
            "ftotalsharefee = ftotalsharefee + ?," +
            "fisallocate = '1' " +
            " where fentryid = ?";

    //成本记录明细实际成本更新
    private static final String COSTRECORD_DETAIL_UPDATESQL = "update t_cal_costrecord_detail set " +
            "factualcost = factualcost + ? " +
            "  where fentryid = ? and fcostsubelementid = ?";
    /**
     * Reads factualcost from the row itself, so it has to run after COSTRECORD_DETAIL_UPDATESQL.
     * That way the unit cost reflects the amount just added for the same entry and sub-element.
     */
    private static final String COSTRECORD_DETAILUNITCOST_UPDATESQL = "update t_cal_costrecord_detail set " +
            "funitactualcost = factualcost/fbaseqty " +
            "where fentryid = ? and fcostsubelementid = ?";

    /**
     * Adds deltas to the four amount columns but overwrites the price source and designated flag.
     * Parameter position 6 is the entry id, which is why saveToDB4CostRecord sorts on index 6.
     */
    private static final String COSTRECORD_ENTRY_UPDATESQL = "update t_cal_calcostrecordentry set " +
            "factualcost = factualcost+?, " +
            "fmaterialcost=fmaterialcost+?, " +
            "ffee=ffee+?, " +
            "fprocesscost=fprocesscost+?, " +
            "fcostpricesource = ?," +
            "fdesignatedcost = ? " +
            " where fentryid = ?";

    /**
     * Recomputes the four unit costs from the totals on the row. It must follow
     * COSTRECORD_ENTRY_UPDATESQL so the division uses the updated totals.
     */
    private static final String COSTRECORD_ENTRYUNITCOST_UPDATESQL = "update t_cal_calcostrecordentry set " +
            "funitactualcost = factualcost/fbaseqty," +
            "funitmaterialcost = fmaterialcost/fbaseqty," +
            "funitfee=ffee/fbaseqty," +
            "funitprocesscost=fprocesscost/fbaseqty" +
            " where fentryid = ?";
    //预估费用单分摊明细表，分摊明细表批量插入
    private static final String COSTRECORD_ESTFEEDETAIL_INSERT = "insert into t_cal_esbilldetailentry(fdetailid,fentryid,festimatebillid,fsharedetailexitemid,fexitemseq,fsharedetailatype," +
            "fsharedetailasstactid,fsharedetailamt,fsharedetailamount)values(?,?,?,?,?,?,?,?,?)";
    /**
     * Supplies the fdetailid for each estimate-detail insert row. The id is drawn when the
     * parameter array is built, not when the batch runs.
     */
    private IDGenerator esBillDetailIdGenerator = new IDGenerator("t_cal_esbilldetailentry");
    //入库差异单
    private IDGenerator stdBillEntryIdGenerator = new IDGenerator("t_cal_stdcostdiffentry");


    /**
     * The config helper is kept for later lookups (element lists, fee sub-element, dates), but the
     * actual-share flag is copied only here.
     */
    public FeeShareResultHolder(FeeShareConfigHelper feeShareConfigHelper) {
        this.feeShareConfigHelper = feeShareConfigHelper;
        this.isActualFeeShare = feeShareConfigHelper.isActualFeeShare();
    }


    /**
     * The order matters: first cost adjustment bills, then inbound difference bills, then
     * total-share-fee records, then the cost record SQL. Any exception, including a failed bill
     * audit, marks the transaction for rollback and is rethrown, so nothing from this call is
     * kept.
     */
    public void saveToDB() {
        try (TXHandle h = TX.required()) {
            try {
                // 保存成本调整单
                saveToDB4CostAdjustBill(costAdjustBillMap.values(),"cal_costadjust_subentity");
                log.info("saveToDB4CostAdjustBill--end");
                // 保存入库差异单
                saveToDB4CostAdjustBill(stdDiffBillMap.values(),"cal_stdcostdiffbill");
                log.info("saveToDB4StdDiffBill--end");
                //保存费用分摊总计录单
                if (!totalShareFeeRecords.isEmpty()) {
                	SaveServiceHelper.save(totalShareFeeRecords.toArray(new DynamicObject[0]));
                    log.info("saveTotalShareFeeRecords--end");
                }
                // 更新成本记录单信息
                saveToDB4CostRecord();
                log.info("saveToDB4CostRecord--end");
            } catch (Exception e) {
                h.markRollback();
                log.error(e);
                throw e;
            }
        }

    }

    /**
     * Runs the queued cost record writes inside two sharding hint scopes. The first covers the
     * total-fee update and is keyed by costRecordTotalFeeIds. The second covers everything else
     * and is keyed by costRecordAmtUpdateIds. Inside the second scope, amounts are written before
     * the steps that read them.
     */
    private void saveToDB4CostRecord() {
        // The hint limits t_cal_calcostrecord routing to the header ids collected with the
        // total-fee parameters.
        try (ShardingHintContext ctx1 = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition[]{new HintCondition("fid", FilterType.in_range, costRecordTotalFeeIds)})) {
            if (!costRecordTotalFeeParams.isEmpty()) {
                // Sorts on index 1, the entry id, so the batch touches rows in a fixed order
                // whatever order the add calls came in.
                DBUtil.sortUpdateParams(costRecordTotalFeeParams,new int[]{1});
                DB.executeBatch(calRoute, COSTRECORD_TOTALFEE_UPDATESQL, costRecordTotalFeeParams);
            }
        }
        // A separate hint scope, because the amount updates are tracked by their own header id
        // set.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
                new HintCondition[]{new HintCondition("fid", FilterType.in_range, costRecordAmtUpdateIds)})) {
            // Both detail lists are filled together, so testing one is enough. The unit-cost batch
            // runs second so it divides the already increased factualcost.
            if (!costRecordDetailUpdateParams.isEmpty()) {
                // The detail amount parameters are sorted by entry id and then sub-element
                // (indexes 1 and 2). The unit-cost pairs are sorted by their own indexes 0 and 1.
                DBUtil.sortUpdateParams(costRecordDetailUpdateParams,new int[]{1,2});
                DBUtil.sortUpdateParams(costRecordDetailUnitCostUpdateParams,new int[]{0,1});
                DB.executeBatch(calRoute, COSTRECORD_DETAIL_UPDATESQL, costRecordDetailUpdateParams);
                DB.executeBatch(calRoute, COSTRECORD_DETAILUNITCOST_UPDATESQL, costRecordDetailUnitCostUpdateParams);
            }
            // These are the entries calculated by cost element. Their totals are rebuilt from the
            // detail rows just updated, which is why this step follows the detail batches.
            if (!needCalCostRecordAmtEntryIds.isEmpty()) {
                CostElementHelper.calCostRecordAllCost(needCalCostRecordAmtEntryIds.toArray(new Long[0]));
            }
            // Only entries calculated by cost element queue this update, with parameters {price
            // source, designated flag, entry id}. The other entries set these two columns through
            // COSTRECORD_ENTRY_UPDATESQL instead.
            if (!costRecordCostPriceSourceUpdateParams.isEmpty()) {
                DB.executeBatch(calRoute, CostPriceSourceTypeEnum.getCostpriceSourceSql(), costRecordCostPriceSourceUpdateParams);
            }
            // Sorted on index 6, the entry id. The unit-cost batch runs afterwards so it divides
            // the new totals.
            if (!costRecordEntryCostUpdateParams.isEmpty()) {
                DBUtil.sortUpdateParams(costRecordEntryCostUpdateParams,new int[]{6});
                DB.executeBatch(calRoute, COSTRECORD_ENTRY_UPDATESQL, costRecordEntryCostUpdateParams);
                DB.executeBatch(calRoute, COSTRECORD_ENTRYUNITCOST_UPDATESQL, costRecordEntryUnitCostUpdateParams);
            }
            // Inserts estimate-detail rows with the ids already drawn from
            // esBillDetailIdGenerator.
            if (!insertEstFeeShareDetailParams.isEmpty()) {
                DB.executeBatch(calRoute, COSTRECORD_ESTFEEDETAIL_INSERT, insertEstFeeShareDetailParams);
            }
            if (!feeShareDetails.isEmpty()) {
            	SaveServiceHelper.save(feeShareDetails.toArray(new DynamicObject[0]));
            }
            // The balance update runs only when some cost record amount changed. The new balance
            // model takes header ids, while the older calculator takes entry ids, so both id sets
            // are collected in addCostRecordAmtUpdateParams.
            if (!costRecordAmtUpdateIds.isEmpty()) {
                //更新余额
                if (CalBalanceModelHelper.isNewBalance()) {
                    new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecordAmtUpdateIds, BalanceSourceEnum.FEE_DIVIDE);
                } else {
                    BalanceCalculator calculator = new BalanceCalculator();
                    calculator.updateBalance4Others(costRecordAmtUpdateEntryIds.toArray(new Object[costRecordAmtUpdateEntryIds.size()]), BalanceSourceEnum.FEE_DIVIDE);
                }
            }
        }
    }

    /**
     * Copies the bills into a list so that the code rule numbers can be matched to bills by index.
     * It then saves and audits the bills in batches. An audit failure throws a KDBizException,
     * which saveToDB turns into a rollback.
     */
    private void saveToDB4CostAdjustBill(Collection<DynamicObject> values,String billEntity) {
        List<DynamicObject> costAdjustBills = new ArrayList<>(16);
        costAdjustBills.addAll(values);

        // With no bills there is nothing to number, so the code rule service is never called.
        if (costAdjustBills.isEmpty()) {
            return;
        }
        // The i-th number is given to the i-th bill. A null list or an empty entry falls back to
        // the current time in milliseconds as the bill number.
        List<String> numbers = CodeRuleServiceHelper.getNumbers(billEntity, costAdjustBills);
        for (int i = 0; i < costAdjustBills.size(); i++) {
            String billno = null;
            if (numbers == null || StringUtils.isEmpty(numbers.get(i))) {
                //没有生成单据编号时用时间戳
                billno = String.valueOf(System.currentTimeMillis());
            } else {
                billno = numbers.get(i);
            }
            DynamicObject bill = costAdjustBills.get(i);
            bill.set("billno", billno);//保存单号
        }
        // Guava's Lists.partition needs a positive size. For example, 250 bills with a batch size
        // of 100 give batches of 100, 100 and 50, and each batch is saved and audited before the
        // next one starts.
        int batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.NEW_FEESHARE_ADJ_BATCHSIZE);
        Lists.partition(costAdjustBills,batchsize).forEach(list -> {
	  	    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // The ids are read from the objects after the save in this batch, and only this batch's
        // bills are audited.
        Set<Long> costAdjustIds = new HashSet<>(16);
        for (DynamicObject info : list) {
            costAdjustIds.add(info.getLong("id"));
        }
        // The audit runs with the right check and validation variables set, so the generated bills
        // are audited without the usual user checks.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        // 入库差异单审核时传入成本明细参数
        if ("cal_stdcostdiffbill".equals(billEntity)) {
            option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(stdDiffBillDetailParams));
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", billEntity, costAdjustIds.toArray(), option);
        // Builds one message from a localized prefix, each error or validation message and the
        // overall result message, then throws so the surrounding transaction rolls back.
        if(!result.isSuccess()){
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(ResManager.loadKDString("成本调整单审核失败：","FeeShareVerifyTask_11","fi-cal-business"));
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
			if (errors != null && !errors.isEmpty()) {
	            for(IOperateInfo error:errors) {
	                OperateInfo operror = (OperateInfo) error;
	                errorInfo.append(operror.getMessage());
	            }
			}
            errorInfo.append(result.getMessage());
            throw new KDBizException(errorInfo.toString());
        }
        //处理前期调整设置
        if("cal_costadjust_subentity".equals(billEntity)){
            PrevCostAdjustProcessHelper prevCostAdjustProcessHelper = new PrevCostAdjustProcessHelper();
            prevCostAdjustProcessHelper.dealOutAdjustSet(costAdjustIds);
        }
        });

    }


    /**
     * 费用分摊明细记录
     */
    public void addFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal substractAmt,
                                       BigDecimal asstshareCost, long shareId) {
        // Builds one cal_fee_sharedetail object per call and queues it for the save in
        // saveToDB4CostRecord. shareamount takes substractAmt and realshareamount takes
        // asstshareCost. Account, currency and header id come from the cost record header.
        DynamicObject recordDetailObj = BusinessDataServiceHelper.newDynamicObject("cal_fee_sharedetail");
        // The entry row's parent is the cost record header. The cost account, local currency and
        // header id are read from there.
        DynamicObject asstParent = (DynamicObject) costRecordEntryRow.getParent();
        recordDetailObj.set("costaccount"
                , asstParent.getLong("costaccount.id"));
        recordDetailObj.set("sharercdid", shareId);
        recordDetailObj.set("costrecordid", asstParent.getLong("id"));
        recordDetailObj.set("entryid", costRecordEntryRow.getLong("id"));
        recordDetailObj.set("expenseitem", mainEntryRow.getLong("expenseitem.id"));
        recordDetailObj.set("sharedetailcurrency"
                , asstParent.getLong("localcurrency.id"));
        recordDetailObj.set("shareamount", substractAmt);
        recordDetailObj.set("realshareamount", asstshareCost);
        recordDetailObj.set("asstacttype", mainEntryRow.getString("asstacttype"));
        recordDetailObj.set("asstact", mainEntryRow.getLong("asstact.id"));
        feeShareDetails.add(recordDetailObj);
    }


    /**
     * The parameter order {amount, entry id} matches COSTRECORD_TOTALFEE_UPDATESQL, which adds the
     * amount to ftotalsharefee and sets fisallocate. The header id is kept only for the sharding
     * hint.
     */
    public void addCostRecordTotalFeeIsAllocateUpdateParams(BigDecimal asstshareCost, long asstBillEntryId,long headid) {
        Object[] recordParam = new Object[2];
        recordParam[0] = asstshareCost;
        recordParam[1] = asstBillEntryId;
        costRecordTotalFeeParams.add(recordParam);
        costRecordTotalFeeIds.add(headid);
    }

    /**
     * 增加成本调整单分录
     */

    public void addCostAdjustBill(DynamicObject mainEntryRow
            , DynamicObject costRecordEntryRow, BigDecimal asstshareCost, long shareId,
                                  String diffType, Map<Long, Integer> apBillEntryId2SeqMap,
                                  boolean isAdjustBusApBill
    ) {
        // A zero amount returns before any bill is created or looked up, so zero shares never
        // produce an empty bill or entry.
        BigDecimal adjustCost = asstshareCost;
        String asstBillId = costRecordEntryRow.get("id").toString();
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        //添加成本调整单
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        //相同关联方才会合并，不同的创建多个单据
        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        // Counterparty, bill type and cost account form the first part of the key that decides
        // which bill the entry joins.
        Long billtypeid = asstParentBill.getLong("billtype.id");
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        Object createtype;
        // Actual sharing gives FEE_SHARE. Estimated sharing gives FEE_SHARE_RUSH_BACK when
        // adjusting a payable bill and FEE_ESTIMATE otherwise.
        if (isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue();
        } else {
            if (isAdjustBusApBill) {
                createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue();
            } else {
                createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue();
            }
        }
        //单据合并的分组键
        StringBuilder key = new StringBuilder();
        // The parts are joined with no separator. With actual sharing, the key ends in the later
        // book date of the two bills, so entries from the same counterparty, bill type, account,
        // type and share with the same date share one bill. With estimates, it ends in the entry
        // id, giving one bill per cost record entry.
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);
        if (isActualFeeShare) {
            Date date = feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate");
            key.append(date.getTime());
        } else {
            key.append(asstBillId);
        }

        // The first row with a new key creates and registers the header. Later rows with the same
        // key only append entries to it.
        DynamicObject costadjustBill = costAdjustBillMap.get(key.toString());
        if (costadjustBill == null) {
            costadjustBill = getCostAdjustBillHead(shareId, diffType, mainEntryRow, asstParentBill, createtype);
            costAdjustBillMap.put(key.toString(), costadjustBill);
        }
        createCostAdjustBillEntry(mainEntryRow, costRecordEntryRow, adjustCost, asstBillId, costadjustBill, apBillEntryId2SeqMap);
    }


    /**
     * Appends one entry to the bill, copying inventory dimensions from the cost record entry and
     * header and source-bill fields from the main row. The source entry sequence is looked up by
     * billentryid and is null when the map has no match. It then adds cost sub-entries depending
     * on whether the entry is calculated by element.
     */
    private void createCostAdjustBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill, Map<Long, Integer> apBillEntryId2SeqMap) {
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));//库存组织
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));//物料
        entry.set("lot", costRecordEntryRow.get("lot"));//批号
        entry.set("adjustamt", adjustCost);//调整金额

        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));//仓库
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));//库位
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));//货主类型
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));//货主
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));  //成本中心
    	 entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));   //辅助属性
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));//财务单据类型
        entry.set("invbillid", asstParentBill.getLong("id"));//财务单据主键id
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));//存货类型
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));//存货状态
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));//基本单位
        entry.set("invbillentryid", asstBillId);//财务单据分录主键id
        entry.set("invbillnum", asstParentBill.getString("billno"));//财务单据编号
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));//财务单据分录序号
        entry.set("invbizentityobject", "cal_costrecord_subentity");//财务单据实体
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));//源业务单据类型
        entry.set("srcbillnum", mainEntryRow.getString("billno"));//源业务单据单据编号
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));//源业务单据分录序号
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));//费用项目
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));//源业务单据实体
        entry.set("srcbillId", mainEntryRow.getLong("billid"));//源业务单据主键ID
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));//源业务单据分录ID
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));//版本号
	entry.set("project", costRecordEntryRow.getDynamicObject("project"));//项目ID
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));//跟踪号
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));//配置码
        entry.set("productline", costRecordEntryRow.get("productline"));//产品线
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));//不需要核算重算的字段标志
        entry.set("stocktype", costRecordEntryRow.get("stocktype"));

        // When calculated by element, one sub-row is added for each {sub-element, element} pair.
        // Only the pair whose sub-element equals the fee sub-element gets the amount, and the rest
        // get zero. For example, with three pairs and an amount of 30, the sub-rows get 30, 0 and
        // 0.
        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            List<Long[]> allCostElements = feeShareConfigHelper.getAllCostElements();
            for (Long[] allCostElement : allCostElements) {
                DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
                subEntryRow.set("costelement", allCostElement[1]);
                subEntryRow.set("costsubelement", allCostElement[0]);
                subEntryRow.set("sub_material", costRecordEntryRow.getDynamicObject("material"));
                subEntryRow.set("sub_currency", asstParentBill.getDynamicObject("localcurrency"));
                if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                    subEntryRow.set("sub_adjustamt", adjustCost);
                } else {
                    subEntryRow.set("sub_adjustamt", BigDecimal.ZERO);
                }
            }
        } else {
            // When not calculated by element, a single sub-row on the default material element
            // pair carries the whole amount.
            Long[] defaMaterialElements = feeShareConfigHelper.getDefaMaterialElements();
            DynamicObject subEntryRow = entry.getDynamicObjectCollection("subentryentity").addNew();
            subEntryRow.set("costelement", defaMaterialElements[1]);
            subEntryRow.set("costsubelement", defaMaterialElements[0]);
            subEntryRow.set("sub_material", costRecordEntryRow.getDynamicObject("material"));
            subEntryRow.set("sub_currency", asstParentBill.getDynamicObject("localcurrency"));
            subEntryRow.set("sub_adjustamt", adjustCost);
        }

    }

    /***
     *         cal_costadjust_subentity
     * */
    private DynamicObject getCostAdjustBillHead(long shareId, String diffType, DynamicObject mainEntryRow, DynamicObject asstParentBill, Object createtype) {
        // Builds an unsaved cal_costadjust_subentity header. Its bizdate and bookdate are each the
        // later date from the main row and the cost record header, as returned by the config
        // helper. It stores shareId as feeshareflag, and the current request user as creator and
        // modifier.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        costAdjustBill.set("bizdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bizdate"));
        costAdjustBill.set("bookdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate"));
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));
        costAdjustBill.set("difftype", diffType);
        costAdjustBill.set("createtype", createtype);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        costAdjustBill.set("feeshareflag", shareId);
        costAdjustBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        costAdjustBill.set("createtime", new Date());
        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());

        return costAdjustBill;
    }

    /**
     * 增加入库差异单的分录信息
     */
    public void addStdDiffBill(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
                               BigDecimal asstshareCost, long shareId, String diffType, Map<Long, Integer> apBillEntryId2SeqMap,
                               boolean isAdjustBusApBill) {
        // Works the same way as addCostAdjustBill: it skips zero amounts and uses the same key
        // rules and create-type choice. The difference is that bills are kept in stdDiffBillMap
        // and built by getStdDiffBillHead, whose header does not store diffType, although diffType
        // is still part of the key.
        BigDecimal adjustCost = asstshareCost;
        String asstBillId = costRecordEntryRow.get("id").toString();
        if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        //添加入库差异单
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        //相同关联方才会合并，不同的创建多个单据
        Long custsupplierid = mainEntryRow.getLong("asstact.id");
        Long billtypeid = asstParentBill.getLong("billtype.id");
        Object costaccountid = asstParentBill.getDynamicObject("costaccount").getPkValue();
        Object createtype;
        if (isActualFeeShare) {
            createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue();
        } else {
            if (isAdjustBusApBill) {
                createtype = CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue();
            } else {
                createtype = CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue();
            }
        }
        //单据合并的分组键
        StringBuilder key = new StringBuilder();
        key.append(custsupplierid);
        key.append(billtypeid);
        key.append(costaccountid);
        key.append(createtype);
        key.append(diffType);
        key.append(shareId);
        if (isActualFeeShare) {
            Date date = feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate");
            key.append(date.getTime());
        } else {
            key.append(asstBillId);
        }

        DynamicObject costadjustBill = stdDiffBillMap.get(key.toString());
        if (costadjustBill == null) {
            costadjustBill = getStdDiffBillHead(shareId, diffType, mainEntryRow, asstParentBill, createtype);
            stdDiffBillMap.put(key.toString(), costadjustBill);
        }
        //增加入库差异单的分录
        createStdDiffBillEntry(mainEntryRow, costRecordEntryRow, adjustCost, asstBillId, costadjustBill, apBillEntryId2SeqMap);
    }


    /**
     * 增加入库差异单分录信息
     */
    private void createStdDiffBillEntry(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal adjustCost, String asstBillId, DynamicObject costadjustBill, Map<Long, Integer> apBillEntryId2SeqMap) {
        // The entry id is drawn here rather than left to the save, because stdDiffBillDetailParams
        // must refer to the entry before the bill exists. diff_k and adjustamt both carry the
        // amount.
        DynamicObject asstParentBill = (DynamicObject) costRecordEntryRow.getParent();
        DynamicObject entry = costadjustBill.getDynamicObjectCollection("entryentity").addNew();
        Long entryid = stdBillEntryIdGenerator.getId();
        entry.set("id", entryid);
        entry.set("storageorgunit", asstParentBill.getDynamicObject("storageorgunit"));//库存组织
        entry.set("material", costRecordEntryRow.getDynamicObject("material"));//物料
        entry.set("lot", costRecordEntryRow.get("lot"));//批号
        entry.set("adjustamt", adjustCost);//调整金额
        entry.set("diff_k", adjustCost);//差异金额

        entry.set("warehouse", costRecordEntryRow.getDynamicObject("warehouse"));//仓库
        entry.set("location", costRecordEntryRow.getDynamicObject("location"));//库位
        entry.set("ownertype", costRecordEntryRow.getString("ownertype"));//货主类型
        entry.set("owner", costRecordEntryRow.getDynamicObject("owner"));//货主
        entry.set("ecostcenter", costRecordEntryRow.getDynamicObject("ecostcenter"));  //成本中心
    	 entry.set("assist", costRecordEntryRow.getDynamicObject("assist"));   //辅助属性
        entry.set("invbilltype", asstParentBill.getDynamicObject("billtype"));//财务单据类型
        entry.set("invbillid", asstParentBill.getLong("id"));//财务单据主键id
        entry.set("invtype", costRecordEntryRow.getDynamicObject("invtype"));//存货类型
        entry.set("invstatus", costRecordEntryRow.getDynamicObject("invstatus"));//存货状态
        entry.set("baseunit", costRecordEntryRow.getDynamicObject("baseunit"));//基本单位
        entry.set("invbillentryid", asstBillId);//财务单据分录主键id
        entry.set("invbillnum", asstParentBill.getString("billno"));//财务单据编号
        entry.set("inventryseq", costRecordEntryRow.getInt("seq"));//财务单据分录序号
        entry.set("invbizentityobject", "cal_costrecord_subentity");//财务单据实体
        entry.set("srcbilltype", mainEntryRow.getLong("billtypeid.id"));//源业务单据类型
        entry.set("srcbillnum", mainEntryRow.getString("billno"));//源业务单据单据编号
        entry.set("srcentryseq", apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid")));//源业务单据分录序号
        entry.set("feeprojectid", mainEntryRow.getLong("expenseitem.id"));//费用项目
        entry.set("srcbizentityobject", mainEntryRow.getString("billtype.id"));//源业务单据实体
        entry.set("srcbillId", mainEntryRow.getLong("billid"));//源业务单据主键ID
        entry.set("srcbillentryId", mainEntryRow.getLong("billentryid"));//源业务单据分录ID
        entry.set("mversion", costRecordEntryRow.getDynamicObject("mversion"));//版本号
	entry.set("project", costRecordEntryRow.getDynamicObject("project"));//项目ID
        entry.set("tracknumber", costRecordEntryRow.get("tracknumber"));//跟踪号
        entry.set("configuredcode", costRecordEntryRow.get("configuredcode"));//配置码
        entry.set("productline", costRecordEntryRow.get("productline"));//产品线
        entry.set("noupdatecalfields", costRecordEntryRow.get("noupdatecalfields"));//不需要核算重算的字段标志
        entry.set("stocktype", costRecordEntryRow.get("stocktype"));

        Long feeSubElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            List<Long[]> allCostElements = feeShareConfigHelper.getAllCostElements();
            // Instead of sub-entry rows, one CostAdjustDetailParams is queued for each element
            // pair, passed later to the audit. Only the fee sub-element's pair carries the amount,
            // in the same two argument positions as the default branch. Every other pair is all
            // zeros.
            for (Long[] allCostElement : allCostElements) {
                if (feeSubElementId.compareTo(allCostElement[0]) == 0) {
                    stdDiffBillDetailParams.add(
                            new CostAdjustDetailParams(entryid, allCostElement[1], allCostElement[0], adjustCost, BigDecimal.ZERO, BigDecimal.ZERO, adjustCost
                                    , BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                } else {
                    stdDiffBillDetailParams.add(new CostAdjustDetailParams(entryid, allCostElement[1], allCostElement[0],
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                            , BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                }
            }
        } else {
            Long[] defaMaterialElements = feeShareConfigHelper.getDefaMaterialElements();
            stdDiffBillDetailParams.add(
                    new CostAdjustDetailParams(entryid, defaMaterialElements[1], defaMaterialElements[0], adjustCost, BigDecimal.ZERO,
                            BigDecimal.ZERO, adjustCost, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                            BigDecimal.ZERO, BigDecimal.ZERO));
        }

    }

    /**
     * Builds an unsaved cal_stdcostdiffbill header with the same fields as getCostAdjustBillHead,
     * except that difftype is not set.
     */
    private DynamicObject getStdDiffBillHead(long shareId, String diffType, DynamicObject mainEntryRow, DynamicObject asstParentBill, Object createtype) {
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        costAdjustBill.set("cstype", mainEntryRow.get("asstacttype"));
        costAdjustBill.set("custsupplier", mainEntryRow.getDynamicObject("asstact"));
        costAdjustBill.set("currency", asstParentBill.getDynamicObject("localcurrency"));
        costAdjustBill.set("bizdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bizdate"));
        costAdjustBill.set("bookdate", feeShareConfigHelper.getMaxDateFromMainAsstBill(mainEntryRow, asstParentBill, "bookdate"));
        costAdjustBill.set("biztype", "A");
        costAdjustBill.set("billstatus", "B");
        costAdjustBill.set("billtype", asstParentBill.getDynamicObject("billtype"));
        costAdjustBill.set("createtype", createtype);
        costAdjustBill.set("costaccount", asstParentBill.getDynamicObject("costaccount"));
        costAdjustBill.set("calorg", asstParentBill.getDynamicObject("calorg"));
        costAdjustBill.set("adminorg", asstParentBill.getDynamicObject("adminorg"));
        costAdjustBill.set("feeshareflag", shareId);
        costAdjustBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        costAdjustBill.set("createtime", new Date());
        costAdjustBill.set("modifytime", new Date());
        costAdjustBill.set("modifier", RequestContext.get().getUserId());

        return costAdjustBill;
    }


    /**
     * Queues one cal_fee_totalsharefee record per call, linking the share id, the cost record
     * entry id and the amount. These records are saved in saveToDB before the cost record SQL
     * runs.
     */
    public void addTotalShareFeeRecord(long shareId, long asstBillId, BigDecimal shareBillAmount) {
        DynamicObject totalShareFee = BusinessDataServiceHelper.newDynamicObject("cal_fee_totalsharefee");
        totalShareFee.set("feeshareid", shareId);
        totalShareFee.set("costrecordentryid", asstBillId);
        totalShareFee.set("totalfee", shareBillAmount);
        totalShareFeeRecords.add(totalShareFee);
    }

    /**
     * Queues the cost record changes for one entry. The detail row for the fee sub-element always
     * gets the amount and a unit cost recomputation. Entries calculated by element are marked for
     * a total recalculation and a price-source update. Other entries get a direct update of four
     * amounts and a unit cost recomputation.
     */
    public void addCostRecordAmtUpdateParams(DynamicObject costRecordEntryRow, BigDecimal substractAmt, DynamicObject mainEntryRow) {
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        Long costRecordId = asstBillParent.getLong("id");
        Long costRecordEntryId = costRecordEntryRow.getLong("id");
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        String costpricesource = costRecordEntryRow.getString("costpricesource");
        String designated = "0";
        // The new price source is the entry's current source merged by the enum helper with the
        // fee-share value for actual sharing, or with the temporary-fee value for estimates. The
        // designated flag comes from the same enum constant.
        if (isActualFeeShare) {
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getDesignated();
        } else {
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
            designated = CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getDesignated();
        }
        Long subElementId = feeShareConfigHelper.getFeeSubElementId(costRecordEntryRow, mainEntryRow);
        // The detail delta goes to the row matching this entry and the fee sub-element chosen by
        // the config helper.
        costRecordDetailUpdateParams.add(new Object[]{substractAmt
                , costRecordEntryId, subElementId});
        costRecordDetailUnitCostUpdateParams.add(new Object[]{costRecordEntryId, subElementId});
        costRecordAmtUpdateIds.add(costRecordId);
        costRecordAmtUpdateEntryIds.add(costRecordEntryId);
        if (feeShareConfigHelper.isCalByElement(costRecordEntryRow)) {
            needCalCostRecordAmtEntryIds.add(costRecordEntryId);
            costRecordCostPriceSourceUpdateParams.add(new Object[]{costpricesource, designated, costRecordEntryId});
        } else {
            // With no expense item (null or 0), outsourcing inbound bills put the amount into
            // process cost and other bills put it into material cost. With an expense item, it
            // goes to fee. For example, 50 on an im_ospurinbill entry adds 50 to actual cost and
            // process cost.
            if (expenseItemId == null || expenseItemId == 0) {
                String bizentityobject = asstBillParent.getString("bizentityobject.id");
                //委外入库单，金额计入加工费
                if ("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)) {
                    costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, BigDecimal.ZERO,
                            BigDecimal.ZERO, substractAmt, costpricesource, designated, costRecordEntryId});
                } else {
                    costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, substractAmt,
                            BigDecimal.ZERO, BigDecimal.ZERO, costpricesource, designated, costRecordEntryId});
                }
            } else {
                costRecordEntryCostUpdateParams.add(new Object[]{substractAmt, BigDecimal.ZERO,
                        substractAmt, BigDecimal.ZERO, costpricesource, designated, costRecordEntryId});
            }
            costRecordEntryUnitCostUpdateParams.add(new Object[]{costRecordEntryId});
        }
    }


    /**
     * Queues one insert row whose order matches COSTRECORD_ESTFEEDETAIL_INSERT. It takes a new
     * detail id, the cost record entry id, the share id, the expense item and its sequence, the
     * counterparty type and id, the shared amount and the share base amount. The sequence is null
     * when the map has no entry for the main row's billentryid.
     */
    public void addEstFeeShareDetaiRecord(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow, BigDecimal shareBillAmount,
                                          BigDecimal shareBaseAmount, long shareId, Map<Long, Integer> apBillEntryId2SeqMap) {
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        Integer exitemseq = apBillEntryId2SeqMap.get(mainEntryRow.getLong("billentryid"));
        String asstacttype = mainEntryRow.getString("asstacttype");
        Long asstact = mainEntryRow.getLong("asstact.id");
        Long entryid = costRecordEntryRow.getLong("id");
        insertEstFeeShareDetailParams.add(new Object[]{esBillDetailIdGenerator.getId(), entryid, shareId, expenseItemId, exitemseq, asstacttype, asstact, shareBillAmount, shareBaseAmount});

    }

}
