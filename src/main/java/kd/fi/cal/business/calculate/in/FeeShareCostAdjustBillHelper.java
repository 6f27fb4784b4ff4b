/*
 * Builds fee-share records that spread payable bill entry amounts onto inbound cost records, saves
 * them, runs the fee-share service on them, and later finds the cost adjustment bills that result.
 * The constructor loads the payable entries, cost records, current periods and per-organization
 * base-currency exchangers into maps keyed by entry id. createBill then routes each parameter row
 * through getFeeShardRecord, which makes one record per payable entry, and addAssBill2Rcord, which
 * appends a cost-record row. resolveRecord then fills the main row's totals, and only then are the
 * records saved and dispatched. getAdjustBillIds reads ids and periods gathered by those earlier
 * steps, so it only finds bills once createBill has run on the same instance.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * Each instance holds the state for one batch: its maps only grow, and createBill saves every
 * record it has cached, so use a new instance per batch.
 */
public class FeeShareCostAdjustBillHelper {

    private static final Log logger = LogFactory.getLog(FeeShareCostAdjustBillHelper.class);
    /**
     * Key is the payable entry id (detailentry.id), value is the flat query row for that entry;
     * both payable loaders fill this same map.
     */
    private Map<Long, DynamicObject> apBillMap = new HashMap<>(16);
    /**
     * Value is the payable bill's exchange-rate date, used when converting to base currency and
     * when converting back.
     */
    private Map<Long, Date> wfid2exratedate = new HashMap<>(16); // key为分摊记录ID
    //key为 业务单据分录ID
    private Map<Long, DynamicObject> costRecordMap = new HashMap<>(16);
    /**
     * Filled by initCostRecord and read by initStandAmtExchageMap, which is why cost records are
     * loaded first.
     */
    private Set<Long> calorgIds = new HashSet<>(16);
    /**
     * Base currency per accounting organization; an organization with no base-accounting row has
     * no entry here or in the exchanger map.
     */
    private Map<Long, DynamicObject> calorg2CurrencyMap = new HashMap<>(4);
    private Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<>(4);


    /**
     * Each map must hold Long ids, a Long currency and BigDecimal amounts under the keys in the
     * constructor doc; values of another type fail with ClassCastException when cast.
     */
    private Set<Map<String, Object>> params;
    /**
     * Unsaved share records keyed by payable entry id; its values are exactly what createBill
     * saves and dispatches.
     */
    private Map<Long, DynamicObject> apEid2FeeShareRecordMap = new HashMap<>(4);

    /**
     * Set by initParams to the actual-fee or estimated-fee write-off type, depending on the mode.
     */
    private Long writeoffTypeId = 0L;
    /**
     * Payable entity name, written as the main row's billtype and used for the display name in the
     * not-found error.
     */
    private String entity = "";

    /**
     * Cost accounts grouped by the begin date of their current period; getAdjustBillIds takes the
     * earliest key as the lower bound for bookdate.
     */
    private Map<Date, Set<Long>> startDate2costaccountMap = new HashMap<>(4);
    /**
     * Ids of records created by this instance; they become the feeshareflag filter when adjustment
     * bills are looked up.
     */
    private Set<Long> feesharerecordIds = new HashSet<>(4);

    /**
     * Ids are assigned before saving, so the exchange-date map and the dispatched id set can use
     * them as keys right away.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_feerecord");
    private boolean isActualFeeShare = true;

    /**
     * 调用入口，按实际费用分摊
     * @param params 每条数据必须是 具备 {apbillid:1,apbillentryid:2,bizbillid:3,bizbillentryid:4,currency:5,e_amount:6,e_taxamount:7} 组合,
     */
    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params) {
        this.initParams(params, true);
    }

    /**
     * 调用入口
     * @param params 每条数据必须是 具备 {apbillid:1,apbillentryid:2,bizbillid:3,bizbillentryid:4,currency:5,e_amount:6,e_taxamount:7} 组合,
     * @param isActualFeeShare 是否按财务应付单实际费用分摊，false：按暂估应付单分摊
     */
    public FeeShareCostAdjustBillHelper(Set<Map<String, Object>> params, boolean isActualFeeShare) {
        this.initParams(params, isActualFeeShare);
    }

    /**
     * Gathers the ids from every parameter row into sets, so duplicate ids collapse, then loads
     * each lookup in one query per kind.
     */
    private void initParams(Set<Map<String, Object>> params, boolean isActualFeeShare) {
        this.isActualFeeShare = isActualFeeShare;
        this.params = params;
        Set<Long> apbillids = new HashSet<>(16);
        Set<Long> apbillentryids = new HashSet<>(16);
        Set<Long> bizbillids = new HashSet<>(16);
        Set<Long> bizbillentryids = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            Long apbillid = (Long) param.get("apbillid");
            Long apbillentryid = (Long) param.get("apbillentryid");
            Long bizbillid = (Long) param.get("bizbillid");
            Long bizbillentryid = (Long) param.get("bizbillentryid");
            apbillids.add(apbillid);
            apbillentryids.add(apbillentryid);
            bizbillids.add(bizbillid);
            bizbillentryids.add(bizbillentryid);
        }

        // The mode decides which payable entity is queried and which write-off type the records
        // carry.
        if (isActualFeeShare) {
            this.initApBill(apbillids, apbillentryids);
            this.writeoffTypeId = CommonConstant.HXLB_ACTUALFEE_SHARE;
            this.entity = "ap_finapbill";
        } else {
            this.initBusApBill(apbillids, apbillentryids);
            this.writeoffTypeId = CommonConstant.HXLB_ESTFEE_SHARE;
            this.entity = "ap_busbill";
        }

        // Must run before initStandAmtExchageMap, because this call fills calorgIds, which that
        // method reads.
        this.initCostRecord(bizbillids, bizbillentryids);
        this.initStandAmtExchageMap();
    }

    /**
     * Aliases entry fields to detailentry.* and billtype to billtypeid, so estimated-payable rows
     * can be read with the same field names as finance-payable rows.
     */
    private void initBusApBill(Set<Long> apbillids, Set<Long> apbillentryids) {
        QFilter filter = new QFilter("id", "in", apbillids);
        filter.and("entry.id", "in", apbillentryids);
        DynamicObjectCollection aps = QueryServiceHelper
                .query("ap_busbill", "id,billno,exratedate,currency,asstacttype,asstact," +
                                "entry.id as detailentry.id,entry.seq as detailentry.seq,entry.e_expenseitem as detailentry.expenseitem," +
                                "billtype as billtypeid,bizdate,bookdate",
                        filter.toArray(), null);
        for (DynamicObject ap : aps) {
            this.apBillMap.put(ap.getLong("detailentry.id"), ap);
        }
    }

    /**
     * Builds a StandardAmtExchange for each organization from its base currency and exchange-rate
     * table.
     */
    private void initStandAmtExchageMap() {
        // 加载核算组织本位币及汇率表
        DynamicObject[] baseCurrency = BusinessDataServiceHelper.load("bd_accountingsys_base",
                "baseacctorg,basecurrrency,basecurrrency.amtprecision,exratetable", new QFilter("baseacctorg", "in", this.calorgIds).toArray());
        for (DynamicObject dynamicObject : baseCurrency) {
            Long calorgId = dynamicObject.getDynamicObject("baseacctorg").getLong("id");
            DynamicObject basecurrrency = dynamicObject.getDynamicObject("basecurrrency");
            Long exratetable = dynamicObject.getDynamicObject("exratetable").getLong("id");
            this.calorg2CurrencyMap.put(calorgId, basecurrrency);
            this.calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
        }
    }

    /**
     * 查询核算成本记录
     */
    private void initCostRecord(Set<Long> bizbillids, Set<Long> bizbillentryids) {
        // Limits the query to inbound cost records on enabled main cost accounts that were not
        // created by splitting.
        QFilter filter = new QFilter("bizbillid", "in", bizbillids);
        filter.and("entry.bizbillentryid", "in", bizbillentryids);
        filter.and("costaccount.enable", "=", "1");
        filter.and("costaccount.ismainaccount", "=", true);
        filter.and("calbilltype", "=", "IN");
        filter.and("issplitcreate", "=", false);
        DynamicObjectCollection crs = QueryServiceHelper.query("cal_costrecord_subentity", "id,calorg,billtype,billno,costaccount,entry.calentryid,entry" +
                        ".bizbillentryid,calbillid,supplier,entry.material,entry.id,entry.seq,bizdate,bookdate",
                filter.toArray(), null);

        Set<Long> costAccountIds = new HashSet<>(4);
        // Each returned row is one cost-record entry, flattened together with its header fields.
        for (DynamicObject cr : crs) {
            this.costRecordMap.put(cr.getLong("entry.bizbillentryid"), cr);
            this.calorgIds.add(cr.getLong("calorg"));
            costAccountIds.add(cr.getLong("costaccount"));
        }


        // 取当前记录所在成本账簿的当前期间，按期间开始日期归集成本账簿
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
        // Cost accounts whose current periods begin on the same date end up in the same set.
        for (Map.Entry<Long, DynamicObject> infoEntry : currentPeriods.entrySet()) {
            Long costAccountId = infoEntry.getKey();
            Date begindate = infoEntry.getValue().getDate("begindate");
            Set<Long> curCostAccountids = this.startDate2costaccountMap.computeIfAbsent(begindate, k -> new HashSet<>(4));
            curCostAccountids.add(costAccountId);
        }

    }

    /**
     * Reads only entries whose bill id and entry id are both in the requested sets; each row is
     * cached under its entry id.
     */
    private void initApBill(Set<Long> apbillids, Set<Long> apbillentryids) {
        QFilter filter = new QFilter("id", "in", apbillids);
        filter.and("detailentry.id", "in", apbillentryids);
        DynamicObjectCollection aps = QueryServiceHelper
                .query("ap_finapbill", "id,billno,exratedate,currency,asstacttype,asstact," +
                                "detailentry.id,detailentry.seq,detailentry.expenseitem," +
                                "billtypeid,bizdate,bookdate",
                        filter.toArray(), null);
        for (DynamicObject ap : aps) {
            this.apBillMap.put(ap.getLong("detailentry.id"), ap);
        }
    }

    /**
     * Rows sharing a payable entry id go into one record; an exception in the loop stops the run
     * before anything is saved or dispatched.
     */
    public void createBill() {
        for (Map<String, Object> param : this.params) {
            Long apbillentryid = (Long) param.get("apbillentryid");
            Long bizbillentryid = (Long) param.get("bizbillentryid");
            Long currency = (Long) param.get("currency");
            BigDecimal e_amount = (BigDecimal) param.get("e_amount");
            BigDecimal e_taxamount = (BigDecimal) param.get("e_taxamount");
            DynamicObject feeShardRecord = this.getFeeShardRecord(apbillentryid);
            this.addAssBill2Rcord(bizbillentryid, feeShardRecord, e_amount, e_taxamount, currency);
        }

        // Must run before saving, because main rows only get their amounts and share currency
        // here.
        this.resolveRecord();
        SaveServiceHelper.save(this.apEid2FeeShareRecordMap.values().toArray(new DynamicObject[0]));

        // 调用执行正向操作
        Set<Long> recordIds = new HashSet<>(16);
        // The ids were assigned when the records were built; they are gathered again from the
        // saved records.
        for (DynamicObject record : this.apEid2FeeShareRecordMap.values()) {
            recordIds.add(record.getLong("id"));
        }
        logger.info("ids调用分摊正向操作开始");
        // Runs the fee-share service on the saved record ids, passing the set as the only
        // argument.
        DispatchServiceHelper.invokeBizService("fi",
                "cal",
                "CalNewFeeShareService",
                "execute4Ids",
                new Object[]{recordIds});
        logger.info("ids调用分摊正向操作结束");

    }

    /**
     * 补齐主单据行的金额、分摊币别及其他行的费用项目
     * 主单据行的本位币金额为各分摊行本位币金额之和
     */
    private void resolveRecord() {
        //记录本币金额
        Map<Long, BigDecimal> wfid2shareamountMap = new HashMap<>(16);
        Map<Long, BigDecimal> wfid2sharetaxamountMap = new HashMap<>(16);
        //主单据行费用项目、分摊币别
        Map<Long, Long> wfid2ExpenseitemMap = new HashMap<>(16);
        Map<Long, Long> wfid2ShareCurrencyMap = new HashMap<>(16);

        for (DynamicObject record : this.apEid2FeeShareRecordMap.values()) {
            Long wfId = record.getLong("id");
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                boolean ismianbill = entryRow.getBoolean("ismianbill");
                if (ismianbill) {
                    wfid2ExpenseitemMap.put(wfId, entryRow.getLong("expenseitem"));
                } else {
                    // Every share row overwrites this, so the main row takes the share currency of
                    // the last share row read.
                    wfid2ShareCurrencyMap.put(wfId, entryRow.getLong("sharecurrency"));
                    BigDecimal shareamount = entryRow.getBigDecimal("shareamount");
                    BigDecimal sharetaxamount = entryRow.getBigDecimal("sharetaxamount");
                    BigDecimal currentShareAmount = wfid2shareamountMap.get(wfId);
                    BigDecimal currentShareTaxAmount = wfid2sharetaxamountMap.get(wfId);
                    // The first share row starts the total and later rows add to it.
                    currentShareAmount = currentShareAmount == null ? shareamount : currentShareAmount.add(shareamount);
                    currentShareTaxAmount = currentShareTaxAmount == null ? sharetaxamount : currentShareTaxAmount.add(sharetaxamount);
                    wfid2shareamountMap.put(wfId, currentShareAmount);
                    wfid2sharetaxamountMap.put(wfId, currentShareTaxAmount);
                }
            }
        }

        //再次遍历 更新主单据行金额、币别及其他行费用项目
        for (DynamicObject record : this.apEid2FeeShareRecordMap.values()) {
            Long wfid = record.getLong("id");
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            // The record's org is set by each addAssBill2Rcord call, so it holds the organization
            // of the last row added.
            Long calorg = record.getLong("org");
            Date exratedate = this.wfid2exratedate.get(wfid);
            for (DynamicObject entryRow : entry) {
                boolean ismianbill = entryRow.getBoolean("ismianbill");
                if (ismianbill) {
                    // 主单据行
                    Long currencyId = entryRow.getLong("currency");
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
                    entryRow.set("sharecurrency", wfid2ShareCurrencyMap.get(wfid));

                    // Converts the base-currency total back into the payable currency with the
                    // same organization exchanger and exchange date used for the forward
                    // conversion.
                    entryRow.set("e_amount", this.calorg2StandardAmtExchangeMap.get(calorg).exchangeToSourceAmt(
                            wfid2shareamountMap.get(wfid), currency, exratedate));
                    entryRow.set("e_taxamount", this.calorg2StandardAmtExchangeMap.get(calorg).exchangeToSourceAmt(
                            wfid2sharetaxamountMap.get(wfid), currency, exratedate));
                    // 主币单据金额
                    entryRow.set("shareamount", wfid2shareamountMap.get(wfid));
                    entryRow.set("sharetaxamount", wfid2sharetaxamountMap.get(wfid));
                } else {
                    // Share rows take the expense item of the payable entry held on the main row.
                    entryRow.set("expenseitem", wfid2ExpenseitemMap.get(wfid));
                }
            }
        }
    }

    /**
     * Appends one share row pointing at the cost record for the business entry, stores the source
     * amounts, and converts them to the organization's base currency.
     */
    private void addAssBill2Rcord(Long bizbillentryid, DynamicObject feeShardRecord, BigDecimal e_amount,
                                  BigDecimal e_taxamount, Long currencyid) {
        DynamicObject entry = feeShardRecord.getDynamicObjectCollection("entry").addNew();
        //核算成本记录
        DynamicObject costrecord = this.costRecordMap.get(bizbillentryid);
        // A missing cost record aborts the whole batch; because saving comes after the loop,
        // nothing has been saved at that point.
        if (costrecord == null) {
            throw new KDBizException(ResManager.loadKDString("未找到核算成本记录信息，请检查核算业务处理日志。", "FeeShareCostAdjustBillHelper_0", "fi-cal-business"));
        }
        //核算成本记录ID
        entry.set("billid", costrecord.getLong("id"));
        //核算成本记录分录ID
        entry.set("billentryid", costrecord.getLong("entry.id"));
        entry.set("billtype", "cal_costrecord_subentity");
        //单据类型
        entry.set("billtypeid", costrecord.getLong("billtype"));
        entry.set("billno", costrecord.getString("billno"));
        entry.set("bizdate", costrecord.getDate("bizdate"));
        entry.set("bookdate", costrecord.getDate("bookdate"));
        entry.set("billseq", costrecord.getInt("entry.seq"));
        //供应商
        entry.set("asstacttype", "bd_supplier");
        entry.set("asstact", costrecord.getLong("supplier"));
        //计算单分录ID
        entry.set("calentryid", costrecord.getLong("entry.calentryid"));
        //业务单据明细ID
        entry.set("bizbillentryid", costrecord.getLong("entry.bizbillentryid"));
        entry.set("material", costrecord.getLong("entry.material"));
        entry.set("shareuser", RequestContext.get().getUserId());
        // Overwritten on every call, so a record whose rows come from several organizations keeps
        // the last one.
        Long calorg = costrecord.getLong("calorg");
        feeShardRecord.set("org", calorg);

        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyid, "bd_currency");
        // Keyed by record id, a value that getFeeShardRecord stored when it created the record.
        Date exratedate = this.wfid2exratedate.get(feeShardRecord.getLong("id"));

        //主币单据金额计算
        BigDecimal shareamount = this.calorg2StandardAmtExchangeMap.get(calorg).exchangeToStandardAmt(
                e_amount, currency, exratedate);
        BigDecimal sharetaxamount = this.calorg2StandardAmtExchangeMap.get(calorg).exchangeToStandardAmt(
                e_taxamount, currency, exratedate);

        //金额
        entry.set("e_amount", e_amount);
        entry.set("e_taxamount", e_taxamount);
        //币别
        entry.set("currency", currencyid);
        //主币单据金额
        entry.set("shareamount", shareamount);
        entry.set("sharetaxamount", sharetaxamount);
        //分摊币别
        entry.set("sharecurrency", calorg2CurrencyMap.get(calorg).getLong("id"));
        //是否主单据
        entry.set("ismianbill", false);
    }

    /**
     * Returns the cached record for a payable entry, or builds one whose first row is the main row
     * describing that payable entry.
     */
    private DynamicObject getFeeShardRecord(Long apbillentryid) {
        //缓存中未命中
        DynamicObject record = this.apEid2FeeShareRecordMap.get(apbillentryid);
        if (record == null) {
            //构建记录
            DynamicObject apbill = this.apBillMap.get(apbillentryid);
            // Reports the payable entity's display name when no payable row was loaded for this
            // entry.
            if (apbill == null) {
                String apEnttiyName = MetadataServiceHelper.getDataEntityType(entity).getDisplayName().getLocaleValue();
                String msg = String.format(ResManager.loadKDString("未找到%1$s信息，请检查。", "FeeShareCostAdjustBillHelper_1", "fi-cal-business"), apEnttiyName);
                throw new KDBizException(msg);
            }
            record = BusinessDataServiceHelper.newDynamicObject("cal_feeshare_newrecord");
            Long id = this.idGenerator.getId();
            feesharerecordIds.add(id);
            record.set("id", id);
            // wfnumber is the current time to the millisecond read as a 17-digit number, so
            // records created in the same millisecond get the same number.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String dateStr = simpleDateFormat.format(new Date());
            long shareNum = Long.parseLong(dateStr);
            record.set("wfnumber", shareNum);
            record.set("createtime", new Date());
            record.set("sharedate", new Date());
            record.set("creator", RequestContext.get().getUserId());
            record.set("writeofftypeid", this.writeoffTypeId);
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("billentryid", apbill.getLong("detailentry.id"));
            entry.set("currency", apbill.getLong("currency"));
            entry.set("billtype", this.entity);
            entry.set("billtypeid", apbill.getLong("billtypeid"));
            entry.set("billid", apbill.getLong("id"));
            entry.set("billno", apbill.getString("billno"));
            entry.set("bizdate", apbill.getDate("bizdate"));
            entry.set("bookdate", apbill.getDate("bookdate"));
            entry.set("billseq", apbill.getInt("detailentry.seq"));
            entry.set("asstacttype", apbill.getString("asstacttype"));
            entry.set("asstact", apbill.getLong("asstact"));
            entry.set("expenseitem", apbill.getLong("detailentry.expenseitem"));
            entry.set("shareuser", RequestContext.get().getUserId());
            // Marks the payable row; resolveRecord tells main rows from share rows only by this
            // flag.
            entry.set("ismianbill", true);

            this.apEid2FeeShareRecordMap.put(apbillentryid, record);
            // The exchange date is stored under the new record id, which is the key that
            // addAssBill2Rcord and resolveRecord look up.
            this.wfid2exratedate.put(id, apbill.getDate("exratedate"));
        }
        return record;
    }

    /**
     * 从调整单中查出指定成本账簿、指定分摊记录、指定创建类型的所有调整单ID
     */
    public Set<Long> getAdjustBillIds() {
        Set<Long> costAccountids = new HashSet<>(4);
        Date minBookdate = null;
        for (Map.Entry<Date, Set<Long>> dateSetEntry : this.startDate2costaccountMap.entrySet()) {
            Date bookdate = dateSetEntry.getKey();
            if (bookdate != null && (minBookdate == null || minBookdate.after(bookdate))) {
                minBookdate = bookdate;
            }
            costAccountids.addAll(dateSetEntry.getValue());
        }

        QFilter filter = new QFilter("costaccount", "in", costAccountids);
        filter.and("bookdate", ">=", minBookdate);
        // Limits the result to bills flagged with records this instance created; before createBill
        // runs, this set is empty.
        filter.and("feeshareflag", "in", this.feesharerecordIds);
        // Actual-fee mode matches fee-share bills only, while estimate mode matches fee-share
        // write-back and fee-estimate bills.
        if (this.isActualFeeShare) {
            filter.and("createtype", "=", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue());
        } else {
            filter.and("createtype", "in", new String[] {CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue(),
                    CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue()});
        }
        Set<Long> costAdjustBillIds = new HashSet<>(4);
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                costAdjustBillIds.add(row.getLong("id"));
            }
        }

        return costAdjustBillIds;
    }
}
