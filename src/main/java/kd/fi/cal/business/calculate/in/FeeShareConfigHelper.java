/*
 * Loads, in one constructor pass, the settings that fee share needs in cost calculation for a set
 * of cost accounts, then answers lookups from memory. The constructor reads each account's current
 * period begin date, which accounts calculate by cost element, the cost collection rule for each
 * account and storage org, sub-element mappings by cost type plus expense item or material, the
 * default fee and processing sub-elements, each accounting org's base currency and rate table, the
 * same-period write-back parameter, and period begin and end dates. It throws KDBizException if an
 * account has no current period or an accounting org has no base currency. Later calls such as
 * isNoWriteBack, getFeeSubElementId and getToSourceAmt read only these maps, except that account
 * begin dates missing from the cache are fetched and stored on demand.
 */
package kd.fi.cal.business.calculate.in;

import java.math.BigDecimal;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 计算成本-费用分摊配置
 */
public class FeeShareConfigHelper {

    /**
     * Cache of each cost account's current period begin date, filled by the constructor and
     * extended lazily by getCostAccountBeginDate and getMaxDateFromMainAsstBill.
     */
    private Map<Long, Date> costAccountBeginDateMap = new HashMap<Long, Date>(16);

    /**
     * Ids of enabled cost accounts whose calculation policy calculates by cost element;
     * isCalByElement and getFeeSubElementId test membership here.
     */
    private Set<Long> calByEleCostAccountIds = new HashSet<Long>(16);

    // Key:costaccount+storageorg
    private Map<String, Long> costAccountStorageorg2CostTypeMap = new HashMap<String, Long>(16);
    // Key:costtype+expenseitem
    private Map<String, Long> costTypeExpenseItem2SubElementMap = new HashMap<String, Long>(16);
    // Key:costtype+material
    private Map<String, Long> costTypeMaterial2SubElementMap = new HashMap<String, Long>(16);
    /**
     * Starting value only: the constructor replaces it when it finds an enabled default
     * sub-element of type 002.
     */
    private Long defaultFeeElement = 773175492709890048L;
    //加工费
    private Long defaultProcessCostElement = 773176488857077760L;

    // 核算组织的本位币、结算汇率表
    private Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<Long, StandardAmtExchange>(4);
    // 核算组织的同期末分摊回写参数
    private Map<Long, String> calorg2SysParamsWriteBackMap = new HashMap<Long, String>(4);

    /**
     * Both element lists are fetched once per instance when fields initialise, before the
     * constructor body runs, and are returned as is by their getters.
     */
    private Long[] defaMaterialElements = CostElementHelper.getDefaultMaterialElements();
    private List<Long[]> allCostElements = CostElementHelper.getAllCostEle4InitBill();

    /**
     * Keyed by period id, but only for the periodIds given to the constructor; isSamePeriod reads
     * both maps.
     */
    private Map<Long, Date> periodBeginDateMap = new HashMap<Long, Date>(16);

    private Map<Long, Date> periodEndDateMap = new HashMap<Long, Date>(16);

    /**
     * Stored from the constructor argument and only read back through isActualFeeShare.
     */
    private boolean isActualFeeShare;

    /**
     * costaccountIds sets the scope of every query. expenseitemIds and materialIds narrow the
     * sub-element mapping queries, and periodIds narrows the period date maps. A lookup for an id
     * outside these sets finds nothing.
     */
    public FeeShareConfigHelper(Set<Long> costaccountIds, Set<Long> expenseitemIds, Set<Long> periodIds,
        boolean isActualFeeShare, Set<Long> materialIds) {
        // 当前会计期间
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costaccountIds);
        // Each requested account must have a current period. A null value stops construction with
        // an error that shows the account name, loaded separately because the period map holds
        // only ids.
        for (Map.Entry<Long, DynamicObject> costAccountPeriod : currentPeriods.entrySet()) {
            if (costAccountPeriod.getValue() == null) {
                DynamicObject costaccount =
                    BusinessDataServiceHelper.loadSingle(costAccountPeriod.getKey(), "cal_bd_costaccount");
                String msg = ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "FeeShareConfigHelper_0",
                    "fi-cal-business", new Object[0]);
                msg = String.format(msg, costaccount.getString("name"));
                throw new KDBizException(msg);
            }
            costAccountBeginDateMap.put(costAccountPeriod.getKey(), costAccountPeriod.getValue().getDate("begindate"));
        }

        // 成本账簿信息
        QFilter costAccountFilter = new QFilter("enable", "=", Character.valueOf('1'));
        // Only enabled accounts pass this filter, so a disabled account gets no by-element flag
        // and its accounting org is not checked for a base currency.
        costAccountFilter.and("id", "in", costaccountIds);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
            "id,name,calorg,calorg.name," + "calpolicy.calbycostelement," + "calpolicy.supporttaxamt"
                + ",calpolicy.currency.amtprecision",
            costAccountFilter.toArray());
        Set<Long> calOrgIds = new HashSet<Long>(16);
        // 用于判断核算组织是否设置了本位币，如果发现设置了就从该集合删除
        Map<Long, String> notCurrencyCalorgid2NameMap = new HashMap<Long, String>(4);
        for (DynamicObject costAccount : costAccounts) {
            Long costAccountId = costAccount.getLong("id");
            // 按要素计算
            Boolean calbycostelement = costAccount.getBoolean("calpolicy.calbycostelement");
            // 核算组织ID，用作{核算组织：本位币、汇率表 } Map的Key，及{本位币：业务币种}汇率计算
            Long calorgid = costAccount.getLong("calorg");
            String calorgName = costAccount.getString("calorg.name");
            // 暂时将所有核算组织存入map，用于判断是否设置了核算组织本位币
            notCurrencyCalorgid2NameMap.put(calorgid, calorgName);
            calOrgIds.add(calorgid);

            if (calbycostelement) {
                calByEleCostAccountIds.add(costAccountId);
            }
        }

        // 默认费用要素 默认加工费要素
        QFilter defaultFilter = new QFilter("defaultvalue", "=", Boolean.TRUE);
        // Types 002 and 005 feed the fee and processing defaults below. If several rows share a
        // type, the last row read wins.
        defaultFilter.and("type", "in", new String[] {"002", "005"});
        defaultFilter.and("syncflag", "=", "1");
        DataSet subElementDs = QueryServiceHelper.queryDataSet(getClass().getName(), "cad_subelement",
            "id,type", defaultFilter.toArray(), null);
        try {
            for (Row row : subElementDs) {
                Long subElementid = row.getLong("id");
                String type = row.getString("type");
                if ("002".equals(type)) {
                    defaultFeeElement = subElementid;
                } else if ("005".equals(type)) {
                    defaultProcessCostElement = subElementid;
                }
            }
        } finally {
            // Each DataSet is closed in a finally block, so a failure partway through iteration
            // still releases it.
            if(subElementDs != null)
                subElementDs.close();
        }

        // 获取成本归集规则
        Date now = TimeServiceHelper.now();
        // Only rules that are in effect now, with effect date up to now and invalid date after
        // now, and with business status 1, are loaded.
        QFilter costTypeOrgFilter = new QFilter("effectdate", "<=", now);
        costTypeOrgFilter.and("invaliddate", ">", now);
        costTypeOrgFilter.and("costaccount", "in", costaccountIds);
        costTypeOrgFilter.and("bizstatus", "=", "1");
        DataSet costTypeOrgDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cal_bd_costtypeorg", "costaccount,storageorgunit,costtype",
                costTypeOrgFilter.toArray(), null);
        try {
            for (Row row : costTypeOrgDs) {
                Long costaccount = row.getLong("costaccount");
                Long storageorgunit = row.getLong("storageorgunit");
                Long costtype = row.getLong("costtype");
                // 成本账簿使用的成本归集规则可能有多个
                costAccountStorageorg2CostTypeMap.put(costaccount.toString() + storageorgunit, costtype);
            }
        } finally {
            if(costTypeOrgDs != null)
                costTypeOrgDs.close();
        }

        // Mappings are read only for cost types that some active rule references, and only for the
        // requested expense items.
        QFilter subFilter = new QFilter("costtype", "in", costAccountStorageorg2CostTypeMap.values());
        subFilter.and("expenseitem", "in", expenseitemIds);
        DataSet subEntryDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cad_subelemententry",
                "costtype,expenseitem,subelement", subFilter.toArray(), null);
        try {
            for (Row row : subEntryDs) {
                Long costtype = row.getLong("costtype");
                Long expenseitem = row.getLong("expenseitem");
                Long subelement = row.getLong("subelement");
                // Keyed the same way, cost type id followed by expense item id; getFeeSubElementId
                // builds the identical string to look it up.
                costTypeExpenseItem2SubElementMap.put(costtype.toString() + expenseitem, subelement);
            }
        } finally {
            if(subEntryDs != null)
                subEntryDs.close();
        }

        QFilter elementMaterialFilter = new QFilter("costtype", "in",
                costAccountStorageorg2CostTypeMap.values());
        elementMaterialFilter.and("material", "in", materialIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(),
                "cad_subelement_material", "id,subelement,costtype,material", elementMaterialFilter.toArray(),
                null);
        Long costtype;
        Long material;
        Long subelement;
        try {
            for (Row row : dataSet) {
                costtype = row.getLong("costtype");
                material = row.getLong("material");
                subelement = row.getLong("subelement");
                // Cost type id followed by material id, read in the non-expense, non-outsourcing
                // branch of getFeeSubElementId.
                costTypeMaterial2SubElementMap.put(costtype.toString() + material, subelement);
            }
        } finally {
            if(dataSet != null)
                dataSet.close();
        }

        // 设置核算组织本位币和汇率表
        DynamicObject[] baseCurrency = BusinessDataServiceHelper.load("bd_accountingsys_base",
            "baseacctorg" + "," + "basecurrrency" + ","
                + "basecurrrency" + ".amtprecision," + "exratetable",
            new QFilter("baseacctorg", "in", calOrgIds).toArray());
        for (DynamicObject baseAcctSys : baseCurrency) {
            Long calorgId =
                baseAcctSys.getDynamicObject("baseacctorg").getLong("id");
            DynamicObject basecurrrency = baseAcctSys.getDynamicObject("basecurrrency");
            Long exratetable = baseAcctSys.getDynamicObject("exratetable").getLong("id");
            // Each accounting org with a base currency record gets an exchange helper that
            // getToSourceAmt uses later, and is crossed off the missing list.
            calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
            notCurrencyCalorgid2NameMap.remove(calorgId);
        }
        // 如果所有核算组织都设置了本位币，则notCurrencyCalorgid2NameMap现在为空
        if (!notCurrencyCalorgid2NameMap.isEmpty()) {
            String msg = ResManager.loadKDString(
                "核算组织【%1$s】未设置核算组织本位币，请在【基础服务云】→【基础资料】→【财务数据】→【核算组织本位币设置】中维护。",
                "FeeShareConfigHelper_1", "fi-cal-business", new Object[0]);
            // Names are joined with "】【" inside the outer brackets of the template, so orgs A and
            // B show as 【A】【B】.
            msg = String.format(msg, String.join("】【", notCurrencyCalorgid2NameMap.values()));
            throw new KDBizException(msg);
        }

        // 查询核算组织--同期末费用分摊回写系统参数map
        for (Long calOrgId : calOrgIds) {
            // An unset parameter becomes "A". isNoWriteBack treats only "A" as allowing
            // same-period write-back, so any other value means no write-back for that org.
            String writeBackMessage = (String)ParamsHelper.getAppParam(calOrgId, "issameperiodwriteback");
            if (writeBackMessage == null) {
                writeBackMessage = "A";
            }
            calorg2SysParamsWriteBackMap.put(calOrgId, writeBackMessage);
        }

        // 查询会计期间：开始日期和结束日期
        DataSet periodDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
            "id,begindate,enddate", new QFilter("id", "in", periodIds).toArray(), null);
        try {
            for (Row row : periodDs) {
                Long id = row.getLong("id");
                Date begindate = row.getDate("begindate");
                Date enddate = row.getDate("enddate");
                periodBeginDateMap.put(id, begindate);
                periodEndDateMap.put(id, enddate);
            }
        } finally {
            if(periodDs != null)
                periodDs.close();
        }

        // 实际费用分摊
        this.isActualFeeShare = isActualFeeShare;
    }

    /**
     * 是否不回写。
     * 
     * @param costRecordEntryRow 主表本期发生体行
     * @param mainEntryRow 库存单(成本记录)/业务单据/调整单的分录
     * @return true-不回写。false-回写。
     */
    public boolean isNoWriteBack(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow,
        boolean isExpenseItemFeeShare) {
        // 非费用要素，返回不回写
        if (!isExpenseItemFeeShare) {
            return true;
        }
        // 分摊的是费用要素
        DynamicObject asstBillParent = (DynamicObject)costRecordEntryRow.getParent();
        Date mainBillDate = mainEntryRow.getDate("bookdate");
        Long calOrgId = asstBillParent.getDynamicObject("calorg").getLong("id");
        // 用于判断系统参数中的跨期费用分摊回写参数
        String writeBackMessage = calorg2SysParamsWriteBackMap.get(calOrgId);
        // The map covers every org of the enabled accounts. This default covers an org outside
        // that set and matches the constructor's default.
        if (writeBackMessage == null) {
            writeBackMessage = "A";
        }
        boolean nowriteBack = true;
        // 同期可回写,不同期不回写
        if ("A".equals(writeBackMessage)
            && isSamePeriod(asstBillParent, mainBillDate)) {
            Date bizDate = asstBillParent.getDate("bizdate");
            Date beginDate = getCostAccountBeginDate(asstBillParent);
            boolean isVoucher = asstBillParent.getBoolean("isvoucher");
            boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(
                costRecordEntryRow.getString("accounttype"))
                // 对于财务进项采集，无需回写
                || AccountTypeEnum.FIN_FOUT.getValue()
                    .equals(costRecordEntryRow.getString("accounttype"));
            boolean bizDateFlag = bizDate.compareTo(beginDate) < 0;
            // 初始化单据不回写
            boolean isInitBill = asstBillParent.getBoolean("isinitbill");
            nowriteBack = bizDateFlag || realTime || isVoucher || isInitBill;
        }
        return nowriteBack;
    }

    // 判断是否同期
    private boolean isSamePeriod(DynamicObject asstBillParent, Date mainBillDate) {
        Long period = asstBillParent.getDynamicObject("period").getLong("id");
        Date beginDate = periodBeginDateMap.get(period);
        Date endDate = periodEndDateMap.get(period);
        return mainBillDate.compareTo(beginDate) >= 0 && mainBillDate.compareTo(endDate) <= 0;
    }

    /**
     * Returns the cached begin date. On a miss it asks PeriodHelper for the account's current
     * period and caches that period's begin date for later calls.
     */
    private Date getCostAccountBeginDate(DynamicObject asstBillParent) {
        long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        Date beginDate = costAccountBeginDateMap.get(costAccountId);
        if (beginDate != null) {
            return beginDate;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        beginDate = period.getDate("begindate");
        costAccountBeginDateMap.put(costAccountId, beginDate);
        return beginDate;
    }

    /**
     * Returns the latest of three dates: the account begin date, the entry's date field and the
     * parent bill's date field. The same field name is read from both objects, and a null date is
     * skipped. Example: begin Mar 1, entry Mar 10, parent null, giving Mar 10. The begin date is
     * never beaten by an earlier date.
     */
    public Date getMaxDateFromMainAsstBill(DynamicObject mainEntryRow, DynamicObject asstParentBill,
        String asstDateField) {
        // 分摊单据的日期
        Date mainDate = mainEntryRow.getDate(asstDateField);
        // 成本调整单/其他出入库的日期
        Date asstDate = asstParentBill.getDate(asstDateField);
        // 成本账簿开始计算期间的初始日期
        long costAccountID = asstParentBill.getDynamicObject("costaccount").getLong("id");
        Date costAccountBeginDate = costAccountBeginDateMap.get(costAccountID);
        if (costAccountBeginDate == null) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountID);
            costAccountBeginDate = currentPeriod.getDate("beginDate");
            costAccountBeginDateMap.put(costAccountID, costAccountBeginDate);
        }

        Date maxDate = costAccountBeginDate;
        if (null != mainDate) {
            maxDate = (maxDate.compareTo(mainDate) > 0) ? maxDate : mainDate;
        }
        if (null != asstDate) {
            maxDate = (maxDate.compareTo(asstDate) > 0) ? maxDate : asstDate;
        }
        return maxDate;
    }

    /**
     * 找到费用子要素。
     * 
     * @param costRecordEntryRow 主表本期发生体行
     * @param mainEntryRow 单据分录行
     * @return 子要素
     */
    public Long getFeeSubElementId(DynamicObject costRecordEntryRow, DynamicObject mainEntryRow) {
        // Precedence: accounts that do not calculate by element get the fixed id at once.
        // Otherwise a non-zero expense item uses the expense item mapping or the default fee
        // element. Outsourced receipt bills use the default processing element. Any other bill
        // uses the material mapping, then the same fixed id.
        DynamicObject asstBillParent = (DynamicObject)costRecordEntryRow.getParent();
        Long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        // 不按要素计算，取默认材料子要素
        if (!calByEleCostAccountIds.contains(costAccountId)) {
            return 773175233367685120L;
        }
        // 成本账簿按成本要素计算
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        Long material = mainEntryRow.getLong("material.id");
        Long storageorgunit =
            asstBillParent.getDynamicObject("storageorgunit").getLong("id");
        String bizentityobject = asstBillParent.getString("bizentityobject.id");
        // The rule for the exact storage org comes first. If there is none, the rule stored with
        // storage org 0 is tried. If that also fails, cost type 0 is used, which usually matches
        // no mapping and so leads to the defaults below.
        Long costTypeId = costAccountStorageorg2CostTypeMap.get(costAccountId.toString() + storageorgunit);
        if (costTypeId == null) {
            costTypeId = costAccountStorageorg2CostTypeMap.get(costAccountId.toString() + 0L);
            costTypeId = costTypeId == null ? Long.valueOf(0L) : costTypeId;
        }
        Long subElementid;
        //按费用项目取要素,没有取默认费用项目
        if (expenseItemId != null && expenseItemId != 0L) {
            subElementid = costTypeExpenseItem2SubElementMap.get(costTypeId.toString() + expenseItemId);
            if (subElementid == null) {//默认费用要素
                subElementid = this.defaultFeeElement;
            }
        } else {
            //委外单据取默认加工费要素
            if ("im_mdc_ominbill".equals(bizentityobject) || "im_ospurinbill".equals(bizentityobject)) {
                subElementid = defaultProcessCostElement;
            } else {
                //物料要素如果存在，取指定值；没有取默认；
                subElementid = costTypeMaterial2SubElementMap.get(costTypeId.toString() + material);
                if (subElementid == null) {
                    subElementid = 773175233367685120L;
                }
            }

        }
        return subElementid;
    }

    /**
     * 获取实体的所有属性字段，并追加分录序号字段。
     * 
     * @param billEntity 实体编码
     * @return 逗号分隔的字段字符串
     */
    public static String getBillAllFields(String billEntity) {
        // Every field is followed by a comma, and then one entry sequence field is added for the
        // listed entities. For example, fields a and b on ap_finapbill give "a,b,detailentry.seq".
        // Other entities keep the trailing comma.
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String field : selectorsSet) {
            fields.append(field).append(',');
        }

        if ("cal_costrecord_subentity".equals(billEntity)
            || "ap_busbill".equals(billEntity)) {
            fields.append("entry.seq");
        } else if ("cal_costadjust_subentity".equals(billEntity)
            || "cal_stdcostdiffbill".equals(billEntity)) {
            fields.append("entryentity.seq");
        } else if ("ap_finapbill".equals(billEntity)) {
            fields.append("detailentry.seq");
        }

        return fields.toString();
    }

    /**
     * 将本位币分摊金额换算为业务币别金额。
     * @param calorg 核算组织
     * @param shareAmount 分摊费用
     * @param billCurrency 业务币别
     * @param shareDate 分摊日期
     * @return amt
     */
    public BigDecimal getToSourceAmt(Long calorg, BigDecimal shareAmount, DynamicObject billCurrency, Date shareDate) {
        // The map holds only accounting orgs of the enabled cost accounts that had a base currency
        // at construction. calorg must be one of them, or exchange is null.
        StandardAmtExchange exchange = calorg2StandardAmtExchangeMap.get(calorg);
        BigDecimal sourceAmt = exchange.exchangeToSourceAmt(shareAmount, billCurrency, shareDate);
        return sourceAmt;
    }

    /**
     * 取分摊记录行的分摊金额作为分摊基数。
     */
    public BigDecimal getShareBaseAmount(DynamicObject mainEntryRow, DynamicObject costRecordEntryRow,
        DynamicObject feeShareRecordEntryRow, Set<Long> istaxdeductionBillIds) {
        // Only the share record's shareamount is used; the other arguments are not read.
        return feeShareRecordEntryRow.getBigDecimal("shareamount");
    }

    /**
     * 是否按要素计算。
     * 
     * @param costRecordEntryRow 主表本期发生体行
     * @return 是否按要素计算
     */
    public boolean isCalByElement(DynamicObject costRecordEntryRow) {
        // The account comes from the parent bill of the cost record entry row, as in
        // getFeeSubElementId.
        DynamicObject asstBillParent = (DynamicObject)costRecordEntryRow.getParent();
        Long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        return calByEleCostAccountIds.contains(costAccountId);
    }

    /**
     * 获取默认材料成本子要素。
     * 
     * @return 默认材料成本子要素
     * @see FeeShareConfigHelper#defaMaterialElements
     */
    public Long[] getDefaMaterialElements() {
        return defaMaterialElements;
    }

    /**
     * 获取初始化单据使用的所有成本要素。
     * 
     * @return 初始化单据使用的所有成本要素
     * @see FeeShareConfigHelper#allCostElements
     */
    public List<Long[]> getAllCostElements() {
        return allCostElements;
    }

    /**
     * 是否实际费用分摊。
     * 
     * @return 是否实际费用分摊
     */
    public boolean isActualFeeShare() {
        return isActualFeeShare;
    }

    /**
     * 是否费用要素分摊。
     * 
     * @param mainEntryRow 单据分录行
     * @return 是否费用要素分摊
     */
    public boolean isExpenseItemFeeShare(DynamicObject mainEntryRow) {
        Long expenseItemId = mainEntryRow.getLong("expenseitem.id");
        // A null or zero expense item means the share is not by expense item, and isNoWriteBack
        // then returns true at once.
        return expenseItemId != null && Long.compare(expenseItemId, 0L) != 0;
    }
}
