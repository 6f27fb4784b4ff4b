/*
 * Fills in and submits a cost estimate bill for a payable business bill, but only when the common
 * setting turns automatic estimation on. handle reads that setting and stamps its standard on
 * every expense row. It then resolves the matching cost record entry ids from the business bill's
 * source bills and loads those cost details. Every expense is split across all of the details
 * through AmtShareModel, the results are written into the estimate bill's result entity, and the
 * bill is submitted. estBillDyc is the shared state that all steps mutate, so the calls must keep
 * this order: ids, relations, sharing, submit.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

import org.apache.commons.lang.StringUtils;

public class AutoCostEstimateHandler {

    /**
     * Set from the setting inside handle and read only there.
     */
    private boolean isAutoEst = false;

    /**
     * Stays empty until handle reads the setting; it is then copied onto each expense row's
     * estimate standard.
     */
    private String standard = "";

    /**
     * The estimate bill being filled in; handle and shareExpense write into it, and execEstimate
     * submits it.
     */
    private DynamicObject estBillDyc;

    /**
     * Only its primary key is used, to look up source bill data in ap_busbill.
     */
    private DynamicObject busBill;

    private static final String STANDARDCURRENCY = "standardcurrency";

    private static final String EXRATETABLE = "exratetable";

    private static final String CURRENCY = "currency";

    private static final String ESTIMATEDATE = "estimatedate";

    private static final String EXPENSEENTITY = "expenseentity";

    private static final String ESTIMATESTANDARD = "estimatestandard";

    private static final String AMOUNT = "amount";

    private static final String TAXAMOUNT = "taxamount";

    private static final String EXPENSECURRENCY = "expensecurrency";

    private static final String EXPENSEITEM = "expenseitem";

    private static final String RATE = "rate";

    private static final String ESTIMATEAMOUNT = "estimateamount";

    private static final String ESTIMATETAXAMOUNT = "estimatetaxamount";

    private static final String ASSTACTYPE = "asstacttype";

    private static final String ASSTACT = "asstact";

    private static final String ENTRYBARAP = "entrybarap";

    private static final String RESULTENTITY = "resultentity";

    /**
     * The four prefix constants are joined with an expense's seq to name per-expense fields on a
     * result row; for example, seq 2 gives preshareamt2.
     */
    private static final String PREFIX_EXITEMGROUP = "exitemgroup";

    private static final String PREFIX_SHAREAMT = "preshareamt";

    private static final String PREFIX_SHARETAXAMT = "presharetaxamt";

    private static final String PREFIX_SHAREAMOUNT = "preshareamount";

    private static final String PREFIX_SHARETAXAMOUNT = "presharetaxamount";

    private static final String COSTDETAIL = "costdetail";

    private static final String CALENTRYID = "calentryid";

    private static final String SHAREAMT = "shareamt";

    private static final String SHAREAMOUNT = "shareamount";

    private static final String SHARETAXAMT = "sharetaxamt";

    private static final String SHARETAXAMOUNT = "sharetaxamount";

    private static final String SUBRESULTENTITY = "subresultentity";

    private static final String EXITEMSEQ = "exitemseq";

    private static final String SHAREDETAILAMT = "sharedetailamt";

    private static final String SHAREDETAILTAXAMT = "sharedetailtaxamt";

    private static final String SHAREDETAILAMOUNT = "sharedetailamount";

    private static final String SHAREDETAILTAXAMOUNT = "sharedetailtaxamount";

    private static final String SHAREDETAILEXITEM = "sharedetailexitem";

    private static final String SHAREDETAILATYPE = "sharedetailatype";

    private static final String SHAREDETAILASSTAT = "sharedetailasstact";

    /**
     * Stores both objects as given; nothing is read until handle runs.
     */
    public AutoCostEstimateHandler(DynamicObject busBill, DynamicObject billDyc) {
        this.busBill = busBill;
        this.estBillDyc = billDyc;
    }


    public void handle(){
        //自动暂估设置，标准字段信息获取
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        this.isAutoEst = setting.getBoolean("autoestimate");
        // When auto-estimate is off, the estimate bill is left untouched and nothing is submitted.
        if(!isAutoEst)
            return;
        standard = setting.getString("autoesstandard");
        //费用分摊标准获取
        DynamicObjectCollection feeInfoDycs = estBillDyc.getDynamicObjectCollection(EXPENSEENTITY);
        // Overwrites any per-row standard, so shareExpense always splits by the standard from the
        // setting.
        for(DynamicObject feeInfoDyc : feeInfoDycs){
            feeInfoDyc.set(ESTIMATESTANDARD, standard);
        }
        // Throws KDBizException when no cost record matches, so no sharing or submit happens in
        // that case.
        Object[] detailids = getDetailIDs();
        IStandardAmtExchange exchange = getIExchange();
        Map<DynamicObject, List<DynamicObject>> feeItemCostRecordMap = getExpenseToCostdetailsRelations(detailids);
        //费用分摊
        shareExpense(feeItemCostRecordMap, exchange);
        //执行暂估
        execEstimate();
    }

    /**
     * 汇率信息
     */
    private IStandardAmtExchange getIExchange(){
        DynamicObject stdCurrencyDyc = estBillDyc.getDynamicObject(STANDARDCURRENCY);
        DynamicObject extableDyc = estBillDyc.getDynamicObject(EXRATETABLE);
        // Needs both the standard currency and the exchange-rate table on the bill, because the
        // table's id is read directly here.
        return new StandardAmtExchange(stdCurrencyDyc, Long.valueOf(extableDyc.getLong("id")), "1");
    }

    /**
     * 获取核算成本记录分录id
     * 根据源单据信息获取核算成本记录进行过滤
     * 过滤条件：业务单据id或业务单据编号、业务单据类型、主账簿、非拆分生成、货主类型为组织、非赠品、已审核
     */
    private Object[] getDetailIDs(){
        //根据源单据信息找到业务单据
        Set<Object> bizBillIds = new HashSet(16);
        // Collects every source bill number, blank ones included, because these become the default
        // query filter.
        Set<String> bizBillNos = new HashSet(16);
        // Used as the fallback business entity when no row carries a source bill type; if several
        // rows do, the last non-blank type wins.
        String entity = "im_purinbill";
        QFilter busBillIdf = new QFilter("id", "=", busBill.getPkValue());
        try (DataSet busBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ap_busbill", "sourcebillid,sourcebilltype,sourcebillno", new QFilter[] {busBillIdf}, null)) {
            for (Row row : busBillDs) {
                // Blank ids are skipped before getLong, and an id of 0 is treated as absent.
                if (StringUtils.isNotBlank(row.getString("sourcebillid"))) {
                    Long sourceBillId = row.getLong("sourcebillid");
                    if (!sourceBillId.equals(0L)) {
                        bizBillIds.add(sourceBillId);
                    }
                }
                bizBillNos.add(row.getString("sourcebillno"));
                if (StringUtils.isNotBlank(row.getString("sourcebilltype"))) {
                    entity = row.getString("sourcebilltype");
                }
            }
        }
        //过滤条件：业务单据编号或id、业务单据类型、主账簿、非拆分生成、货主类型为组织、非赠品、已审核
        Set<Object> costRecordEntryIds = new HashSet(16);
        // Matching is by bill number unless more than one distinct id was found; ids {5} still
        // filter by number, while ids {5,7} switch to bizbillid in {5,7}.
        QFilter bizBillNoOrIdf = new QFilter("billnumber", "in", bizBillNos);
        if (bizBillIds.size() > 1) {
            bizBillNoOrIdf = new QFilter("bizbillid", "in", bizBillIds);
        }
        List<QFilter> costfs = new ArrayList(16);
        costfs.add(bizBillNoOrIdf);
        QFilter srcBillTypef = new QFilter("bizentityobject.number", "=", entity);
        // All filters are ANDed: same entity type, main cost account, not split-created, owner
        // type bos_org, not a gift line, and bill status C.
        QFilter isMianAcctf = new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE);
        costfs.add(srcBillTypef);
        costfs.add(isMianAcctf);
        costfs.add(new QFilter("issplitcreate", "=", Boolean.FALSE));
        costfs.add(new QFilter("entry.ownertype", "=", "bos_org"));
        costfs.add(new QFilter("entry.ispresent", "=", Boolean.FALSE));
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        costfs.add(billStatus);
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "entry.id as entryid", costfs.toArray(new QFilter[0]), null)) {
            for (Row row : costRecordDs) {
                // The set removes duplicate entry ids that come back from the join.
                costRecordEntryIds.add(row.get("entryid"));
            }
        }
        // An empty result aborts the whole estimate; the message lists the source bill numbers
        // joined by "、", or nothing when there were none.
        if (costRecordEntryIds.size() < 1) {
            String billNo = "";
            if (bizBillNos.size() > 0) {
                billNo = String.join("、", bizBillNos);
            }
            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的核算成本记录%1$s，自动暂估失败。", "AutoCostEstimateHandler_1", "fi-cal-business", new Object[0]), billNo));
        }
        return costRecordEntryIds.toArray(new Object[0]);
    }

    /**
     * 分摊前期准备
     */
    private Map<DynamicObject, List<DynamicObject>> getExpenseToCostdetailsRelations(Object[] detailids){
        Map<DynamicObject, List<DynamicObject>> feeItemCostRecordMap = new HashMap(16);
        // Details are loaded once, and each expense gets its own list that holds the same detail
        // objects. Iteration later follows HashMap order, not expense order.
        Collection<DynamicObject> details = this.getCostDetailCollection((new QFilter("id", "in", detailids)).toArray());
        for (DynamicObject expense : estBillDyc.getDynamicObjectCollection(EXPENSEENTITY)) {
            feeItemCostRecordMap.put(expense, new ArrayList(details));
        }
        return feeItemCostRecordMap;
    }

    /**
     * 从缓存中获取核算成本表子实体信息
     */
    protected Collection<DynamicObject> getCostDetailCollection(QFilter[] filters) {
        // Returns the loaded objects keyed by primary key; only the values are used.
        Map<Object, DynamicObject> detailmap = BusinessDataServiceHelper.loadFromCache("cal_costdetail", filters);
        Collection<DynamicObject> col = detailmap.values();
        //取上级的本位币作为费用分摊币别
        for (DynamicObject detail : col) {
            // Replaces each detail's currency with its parent's local currency. shareExpense reads
            // this field as the target currency, so a detail without a parent or local currency
            // fails here.
            detail.set(CURRENCY, detail.getDynamicObject("parent").getDynamicObject("localcurrency"));
        }
        return col;
    }

    /**
     * 核算费用分摊
     */
    protected void shareExpense(Map<DynamicObject, List<DynamicObject>> relationmap, IStandardAmtExchange exchange) {
        List<DynamicObject> costdetails = null;
        // A single estimate date drives the exchange for every expense.
        Date bizdate = estBillDyc.getDate(ESTIMATEDATE);
        DynamicObject estResultDyc;
        // Keyed by cost detail pk, so a detail shared by several expenses gets one result row with
        // one sub-row per expense.
        Map<Object, DynamicObject> costEntryIdResultMap = new HashMap<>(16);
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : relationmap.entrySet()) {
            DynamicObject expense = entry.getKey();
            costdetails = entry.getValue();
            String dividestandard = expense.getString(ESTIMATESTANDARD);
            //费用金额，总费用金额
            BigDecimal expenseamount = expense.getBigDecimal(ESTIMATEAMOUNT);
            //费用税额
            BigDecimal expensetax = expense.getBigDecimal(ESTIMATETAXAMOUNT);
            //费用币别
            DynamicObject expensecurrency = expense.getDynamicObject(EXPENSECURRENCY);
            //费用项目
            DynamicObject expenseitem = expense.getDynamicObject(EXPENSEITEM);
            //辅助账类型
            String asstActype = expense.getString(ASSTACTYPE);
            //辅助账核算项目
            DynamicObject asstact = expense.getDynamicObject(ASSTACT);
            // One share model per expense: the expense's estimate amount and tax are split over
            // the same detail list by the chosen standard.
            AmtShareParams param = new AmtShareParams();
            param.setBizdate(bizdate);
            param.setDividestandard(dividestandard);
            param.setExchange(exchange);
            param.setSourcecurrency(expensecurrency);
            param.setSharebills(costdetails);
            param.setTotalstandardamt(expenseamount);
            param.setTotalstandardtaxamt(expensetax);
            AmtShareModel sharemodel = new AmtShareModel(param);
            //分摊每个核算成本记录表
            int seq = expense.getInt("seq");
            for (DynamicObject costdetail : costdetails) {
                //按核算成本记录表分录id分组
                if(!costEntryIdResultMap.containsKey(costdetail.getPkValue())){
                    // The result row is created the first time a detail is seen; later expenses
                    // reuse it.
                    costEntryIdResultMap.put(costdetail.getPkValue(), estBillDyc.getDynamicObjectCollection(RESULTENTITY).addNew());
                }
                estResultDyc = costEntryIdResultMap.get(costdetail.getPkValue());
                // These header fields are rewritten with the same values each time another expense
                // reaches this detail.
                estResultDyc.set(COSTDETAIL, costdetail);
                estResultDyc.set(CURRENCY, costdetail.getDynamicObject(CURRENCY).getPkValue());
                estResultDyc.set(CALENTRYID, costdetail.getLong(CALENTRYID));
                DynamicObjectCollection subResultDycs = estResultDyc.getDynamicObjectCollection(SUBRESULTENTITY);
                DynamicObject newSubResultDyc = subResultDycs.addNew();
                newSubResultDyc.set(SHAREDETAILEXITEM, expenseitem);
                // Bill amounts are converted into the detail's currency, while the standard
                // amounts are queried by pk alone.
                BigDecimal sharedetailamt = sharemodel.getSharedBillAmt(costdetail.getPkValue(), costdetail.getDynamicObject(CURRENCY));
                BigDecimal sharedetailamount = sharemodel.getSharedStandardAmt(costdetail.getPkValue());
                BigDecimal sharedetailtax = sharemodel.getSharedBillTaxAmt(costdetail.getPkValue(), costdetail.getDynamicObject(CURRENCY));
                BigDecimal sharedetailtaxamt = sharemodel.getSharedStandardTaxAmt(costdetail.getPkValue());
                newSubResultDyc.set(SHAREDETAILAMT, sharedetailamt);
                newSubResultDyc.set(SHAREDETAILTAXAMT, sharedetailtax);
                newSubResultDyc.set(SHAREDETAILAMOUNT, sharedetailamount);
                newSubResultDyc.set(SHAREDETAILTAXAMOUNT, sharedetailtaxamt);
                newSubResultDyc.set(EXITEMSEQ, seq);
                newSubResultDyc.set(SHAREDETAILATYPE, asstActype);
                newSubResultDyc.set(SHAREDETAILASSTAT, asstact);
                estResultDyc.set(PREFIX_SHAREAMT + seq, sharedetailamt);
                estResultDyc.set(PREFIX_SHARETAXAMT + seq, sharedetailtax);
                estResultDyc.set(PREFIX_SHAREAMOUNT + seq, sharedetailamount);
                estResultDyc.set(PREFIX_SHARETAXAMOUNT + seq, sharedetailtaxamt);
                // Running totals across expenses; if expense A gives a detail 100 and expense B
                // gives it 50, shareamt becomes 150 beside two sub-rows.
                estResultDyc.set(SHAREAMT, estResultDyc.getBigDecimal(SHAREAMT).add(newSubResultDyc.getBigDecimal(SHAREDETAILAMT)));
                estResultDyc.set(SHAREAMOUNT, estResultDyc.getBigDecimal(SHAREAMOUNT).add(newSubResultDyc.getBigDecimal(SHAREDETAILAMOUNT)));
                estResultDyc.set(SHARETAXAMT, estResultDyc.getBigDecimal(SHARETAXAMT).add(newSubResultDyc.getBigDecimal(SHAREDETAILTAXAMT)));
                estResultDyc.set(SHARETAXAMOUNT, estResultDyc.getBigDecimal(SHARETAXAMOUNT).add(newSubResultDyc.getBigDecimal(SHAREDETAILTAXAMOUNT)));
            }
        }
    }

    /**
     * 执行暂估单提交操作
     */
    private void execEstimate() {
        // Runs the platform's submit operation on the filled-in estimate bill with no extra
        // options.
        OperationResult opResult = OperationServiceHelper.executeOperate("submit", "cal_costestimatebill", new DynamicObject[] { this.estBillDyc }, null);
        // On failure, the overall message, a CRLF and then every error or validation message run
        // together form a KDBizException, so callers get an exception instead of a result.
        if (!opResult.isSuccess()) {
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(opResult.getMessage());
            errorInfo.append("\r\n");
            for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
                errorInfo.append(info.getMessage());
            }
            throw new KDBizException(errorInfo.toString());
        }
    }
}
