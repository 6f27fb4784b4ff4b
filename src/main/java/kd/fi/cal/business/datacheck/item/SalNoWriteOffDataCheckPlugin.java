/*
 * Finds sales write-off records in ar_verifyrecord that have no matching cost-record entry and
 * reports each one as an exception. collectExceptionObj first fixes the cost account set and the
 * check window, then resolves the organization set, and walks the window in date ranges. For each
 * range it gathers sales outbound and revenue confirmation bills by book date and finds the verify
 * records on them that are not yet written off. It left-joins those records against
 * cal_costrecord_subentity entries by write-off id, and the records left unmatched are reloaded,
 * passed through SynBizBillHelper.checkBillsSync and turned into described exceptions. The fields
 * costAccountIdSet and orgIds are shared state set during collectExceptionObj and read by the
 * later helpers, so those helpers must not run before it.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.fi.cal.extpoint.writeoff.ICalWriteOffFilter;

/**
 * 销售出库单、收入确认单 未操作核销 检查项
 */
public class SalNoWriteOffDataCheckPlugin extends DataEntityDataCheck {
    /**
     * Cost accounts in scope. They come from the parameter, or, when that is null, getBeginDate
     * fills the set with every account enabled in cal_sysctrlentity.
     */
    private Set<Long> costAccountIdSet;
    /**
     * Organizations used to filter bills and verify records. initOrgId builds the set and widens
     * it with the owner orgs of the matching accounting systems.
     */
    private Set<Long> orgIds;
    private static final long SERVICE_ATTRIBUTE = 1194029484878120960L;// 服务属性

    /**
     * Read once when the class is initialized, so every check run uses that same range length.
     */
    private static final int splitBookdateDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.SPILT_BOOKDATE_SIZE);// 按日期拆分收集单据的默认长度

    @Override
    protected String getDataEntityType() {
        return "ar_verifyrecord";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // A single field, so the split yields a one-element set.
        String selectedFields = "bizbillid";
        return new HashSet<>(Arrays.asList(selectedFields.split(",")));
    }

    // 获取 销售出库单、收入确认单 未生成核销成本记录的核销记录
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        // Stored before getBeginDate and initOrgId, which both read it. A null value makes
        // getBeginDate query the enabled accounts instead.
        this.costAccountIdSet = param.getCostAccount();
        // 获得检查起始日期
        Date beginDate = null;
        Date endDate = null;
        if (param.getStartDate() != null) {
            // The return value is ignored here. The call still runs so that costAccountIdSet gets
            // filled when the parameter gave none.
            getBeginDate(param);
            beginDate = param.getStartDate();
        } else {
            beginDate = getBeginDate(param);
        }
        // No cost account, or no current-period begin date, was found. In that case null is
        // returned rather than an empty list.
        if (beginDate == null) {
            return null;
        }
        if (param.getEndDate() == null) {
            Date now = TimeServiceHelper.now();
            // The default end of the window is the start of the current day.
            endDate = DateUtils.getDayStartTime(now);
        } else {
            endDate = param.getEndDate();
        }

        initOrgId(param);
        // 按日期 分组检查（每 splitBookdateDay 天 1组）
        List<Object[]> startDateEndDateList = DateUtils.getDateSpitFilters(beginDate, endDate, splitBookdateDay);
        List<ExceptionObj> exceptionObjs = new ArrayList<>(16);
        // Each date range is handled on its own. A range with no bills, no matching verify records
        // or no unmatched records adds nothing.
        for (int i = 0; i < startDateEndDateList.size(); i++) {
            Object[] startDateEndDate = startDateEndDateList.get(i);
            Date curStartDate = (Date) startDateEndDate[0];
            Date curEndDate = (Date) startDateEndDate[1];
           //获得销售辅助单据
            DataSet auxDataSet = getAuxBills(curStartDate, curEndDate, param);
            //销售辅助单按类型分组 <bizObjectValue, billIds>
            Map<String, Set<Long>> auxbillMap = getAuxBillMap(auxDataSet);
            if (auxbillMap.isEmpty()) {
                continue;
            }
            // 获取核销记录
            DataSet writeOffInfosData = getWriteOffData(auxbillMap);
            //获得核销记录的辅助单据
            Set<Long> bizbillIds = new HashSet<>(16);//核销记录的辅助单据id
            // Iterating a copy leaves writeOffInfosData available for the left join below.
            for (Row row : writeOffInfosData.copy()) {
                bizbillIds.add(row.getLong("billid"));
            }
            if (bizbillIds.isEmpty()){
                continue;
            }
            Set<Long> writeOffIds = new HashSet<>(16);
            // 获取核销成本记录
            DataSet writeOffCostRecord = getWriteOffCostRecord(bizbillIds);
            if (writeOffCostRecord != null) {
                // The left join keeps every verify record, and records whose id has no cost entry
                // come out with entry.writeoffid null. For example, verify ids 1, 2 and 3 against
                // a cost entry with writeoffid 2 leave ids 1 and 3 after the filter.
                JoinDataSet joinNoWriteOffData = writeOffInfosData.leftJoin(writeOffCostRecord);//核销记录左关联核销成本
                joinNoWriteOffData.on("id", "entry.writeoffid");
                DataSet noWriteOffData = joinNoWriteOffData.select(new String[]{"id"}, new String[]{"entry.writeoffid"}).finish().filter("entry.writeoffid is null");
                writeOffIds.clear();//未核销单据
                for (Row row : noWriteOffData) {
                    writeOffIds.add(row.getLong("id"));
                }
                // Every verify record in this range already has a cost entry.
                if (writeOffIds == null || writeOffIds.isEmpty()) {
                    continue;
                }
            }

            // Full rows are loaded only for the unmatched ids, to build the message text.
            DynamicObject[] writeOffInfos = this.getWriteOffInfos(writeOffIds);
            // 检查是否同步核销表
            writeOffInfos = SynBizBillHelper.checkBillsSync(writeOffInfos);
            // 核销结果封装——到异常数据实体内
            exceptionObjs.addAll(getExceptionObj(writeOffInfos));
        }
        return exceptionObjs;
    }

    /**
     * Returns the earliest non-null current-period begin date across costAccountIdSet. For
     * example, periods beginning at T1 and at an earlier T0 give T0. Rows without a date are
     * skipped, and null comes back when there is no account or no date.
     */
    private Date getBeginDate(DataCheckParam param){
        if (costAccountIdSet == null) {
            costAccountIdSet = new HashSet<>(16);
            QFilter q = new QFilter("entry.isenabled", "=", "1");
            DynamicObjectCollection sysctrlEntrys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
            for (DynamicObject sysctrlEntry : sysctrlEntrys) {
                costAccountIdSet.add(sysctrlEntry.getLong("entry.costaccount"));
            }
        }
        if (costAccountIdSet.isEmpty()){
            return null;
        }

        Date beginDate = null;
        //检查起始日期
        DynamicObjectCollection sysPeriods = PeriodHelper.getSysCtrlEntity(costAccountIdSet.toArray(new Long[]{}), "entry.currentperiod.begindate");
        for (DynamicObject sysPeriod : sysPeriods){
            Date nowBeginDate = sysPeriod.getDate("entry.currentperiod.begindate");
            if (nowBeginDate == null){
                continue;
            }
            if (beginDate == null){
                beginDate = nowBeginDate;
                continue;
            }
            if (beginDate.after(nowBeginDate)){
                beginDate = nowBeginDate;
            }
        }
        return beginDate;
    }

    /**
     *
     * 核销辅助记录表的单据：销售出库单（成本拆分后销售/退货的生单单据）、收入确认单
     *
     * @param beginDate
     * @param endDate
     * @return DataSet<id, bizObject>
     */
    private DataSet getAuxBills(Date beginDate, Date endDate, DataCheckParam param) {
        // Both bounds are inclusive.
        QFilter q = new QFilter("bookdate", QCP.large_equals, beginDate);
        q.and("bookdate", QCP.less_equals, endDate);
        // copy() gives the outbound filter its own conditions, while cfmQ reuses q itself.
        // Conditions added below therefore go to each filter separately.
        QFilter salOutQ = q.copy();
        QFilter cfmQ = q;

        if (orgIds != null && !orgIds.isEmpty()) {
            // Outbound bills match on the entry owner, and revenue confirmations match on the
            // header org.
            salOutQ.and(new QFilter("billentry.outowner", QCP.in, orgIds));
            cfmQ.and(new QFilter("org", QCP.in, orgIds));
        }

        Set<Long> matIds = param.getMaterial();
        if (matIds != null && !matIds.isEmpty()) {
            salOutQ.and(new QFilter("billentry.material", QCP.in, matIds));
            cfmQ.and(new QFilter("entry.e_material", QCP.in, matIds));
        }
        // Only outbound entries not flagged as logistics bills count.
        salOutQ.and(new QFilter("billentry.logisticsbill", QCP.equals, false));
        List<OrmInput> auxBillIOs = new ArrayList<>(16);
        // Each input adds a constant bizobject column naming its source entity, so rows in the
        // merged DataSet still tell getAuxBillMap which bill type they belong to.
        OrmInput salOutBillIO = new OrmInput(this.getClass().getName(), "im_saloutbill","id,'im_saloutbill' as bizobject", salOutQ.toArray());
        OrmInput cfmBillIO = new OrmInput(this.getClass().getName(),"ar_revcfmbill","id,'ar_revcfmbill' as bizobject", cfmQ.toArray());
        auxBillIOs.add(salOutBillIO);
        auxBillIOs.add(cfmBillIO);
        Algo algo = Algo.create(this.getClass().getName());
        // The two inputs merge into one DataSet with the columns id and bizobject.
        return algo.createDataSet(auxBillIOs.toArray(new OrmInput[auxBillIOs.size()]));
    }

    /**
     * 存到map, key为单据类型，value为单据ID
     *
     * @param auxDataSet
     * @return
     */
    private Map<String, Set<Long>> getAuxBillMap(DataSet auxDataSet) {
        Map<String, Set<Long>> auxBillIdMap = new HashMap<>(16);
        // Repeated ids for the same bizobject collapse in the set. The map has at most the two
        // keys produced by getAuxBills.
        for (Row row : auxDataSet) {
            Long billId = row.getLong("id");
            String bizObject = row.getString("bizobject");
            Set<Long> billIdSet = auxBillIdMap.get(bizObject);
            if (billIdSet == null) {
                billIdSet = new HashSet<>(16);
            }
            billIdSet.add(billId);
            auxBillIdMap.put(bizObject, billIdSet);
        }
        return auxBillIdMap;
    }

    /**
     * 获取单据的核销记录信息
     *
     * @return DynamicObject[]
     */
    private DynamicObject[] getWriteOffInfos(Set<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        String writeOffSelectors = "id,billno,org.number,entry.e_billno,verifyseq,billid,billentryid,billtype";
        DynamicObjectCollection arInfos =
                QueryServiceHelper.query("ar_verifyrecord", writeOffSelectors, filter.toArray());
        return arInfos.toArray(new DynamicObject[]{});
    }

    /**
     * 按辅助单据查询未标记已核销的销售核销记录
     *
     * @param auxBillIdMap key为单据类型，value为单据ID
     * @return DataSet<id, billid>
     */
    private DataSet getWriteOffData(Map<String, Set<Long>> auxBillIdMap) {
        // Only records whose main bill type is sales outbound and whose relation is one of these
        // six kinds are checked.
        QFilter writeoffQ = new QFilter("billtype", QCP.equals, "im_saloutbill");
        writeoffQ.and("verifyrelation", QCP.in, new String[] {"arsalout", "arsalreturn", "salself", "arfinself","saloutwrittenoff","salreturnwrittenoff"});

        if (orgIds != null && !orgIds.isEmpty()) {
            writeoffQ.and("org", QCP.in, orgIds);
        }
        // Leaves out entries that are already marked written off.
        writeoffQ.and("entry.e_iswrittenoff", QCP.equals, Boolean.FALSE);
        List<OrmInput> verifyRecordIOs = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> entry : auxBillIdMap.entrySet()) {
            Set<Long> billIds = entry.getValue();
            // Each bill type's ids are cut into batches by CommonUtils.getSplitList, with one
            // OrmInput per batch and type, so no single IN list holds every id.
            List<Set<Long>> lists = CommonUtils.getSplitList(billIds);

            for (Set<Long> bills : lists) {
                QFilter q = writeoffQ.copy();
                q.and("entry.e_billtype", QCP.equals, entry.getKey());
                q.and("entry.e_billid", QCP.in, bills);
                // Only id and billid are read. billid feeds the cost-record lookup, and id is the
                // join key against entry.writeoffid.
                OrmInput verifyRecordIO = new OrmInput(this.getClass().getName(), "ar_verifyrecord", "id,billid", q.toArray());
                verifyRecordIOs.add(verifyRecordIO);
            }
        }
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(verifyRecordIOs.toArray(new OrmInput[verifyRecordIOs.size()]));
    }

    /**
     * 获取核销的成本记录信息
     *
     * @param bizbillIds 查询过滤id
     * @return DataSet
     */
    private DataSet getWriteOffCostRecord(Set<Long> bizbillIds) {
        Set<Long> billIds = new HashSet<>(16);
        DataSet totalDataSet = null;
        Set<DataSet> costRecordsDataSets = new HashSet<>(16);
        QFilter extFilter = null;
        // The extension point FI_CAL_WRITEOFF_QFILTER may supply extra filters. Only the first one
        // returned is applied, and it goes to every batch.
        PluginProxy<ICalWriteOffFilter> pluginProxy = PluginProxy.create(null, ICalWriteOffFilter.class, "FI_CAL_WRITEOFF_QFILTER", null);
        List<QFilter> extFilters = pluginProxy.callReplace(filter -> filter.getExtQfilter());
        if (extFilters != null && !extFilters.isEmpty()){
            extFilter = extFilters.get(0);
        }
        for (Long id : bizbillIds) {
            billIds.add(id);
            // Ids are queried in batches of 50,000. For example, 120,000 ids give two full batches
            // inside the loop and one of 20,000 after it.
            if (billIds.size() >= 50000) {
                QFilter costRecordQ = new QFilter("bizbillid", QCP.in, billIds);
                costRecordQ.and("costaccount", QCP.in, costAccountIdSet);
                // Cost records under cost accounts whose accountcosttype is 'B' are excluded.
                costRecordQ.and("costaccount.accountcosttype", QCP.not_equals, 'B');
                if (extFilter != null){
                    costRecordQ.and(extFilter);
                }
                DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
                // The first batch becomes the base DataSet. Later batches are collected and
                // unioned onto it at the end.
                if (totalDataSet == null) {
                    totalDataSet = writeOffCostRecords;
                } else {
                    costRecordsDataSets.add(writeOffCostRecords);
                }
                billIds.clear();
            }
        }
        // Queries the remainder that is smaller than one full batch, using the same conditions.
        if (billIds.size() > 0) {
            QFilter costRecordQ = new QFilter("bizbillid", QCP.in, billIds);
            costRecordQ.and("costaccount", QCP.in, costAccountIdSet);
            costRecordQ.and("costaccount.accountcosttype", QCP.not_equals, 'B');
            if (extFilter != null){
                costRecordQ.and(extFilter);
            }
            DataSet writeOffCostRecords = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "entry.writeoffid", costRecordQ.toArray(), null);
            if (totalDataSet == null) {
                totalDataSet = writeOffCostRecords;
            } else {
                costRecordsDataSets.add(writeOffCostRecords);
            }
            billIds.clear();
        }
        if (totalDataSet != null && !costRecordsDataSets.isEmpty()) {
            totalDataSet = totalDataSet.union(costRecordsDataSets.toArray(new DataSet[]{}));
        }
        // Returns null only when bizbillIds is empty, which the caller already rules out.
        return totalDataSet;
    }

    /**
     * 获取有问题的数据对象
     *
     * @param writeOffInfos
     * @return
     */
    private List<ExceptionObj> getExceptionObj(DynamicObject[] writeOffInfos) {
        List<ExceptionObj> exceptionObjs = new LinkedList<>();
        // 核销信息存放【组织，billno（主方单据号），entryBillno（辅方单据号），verifySeq（核销记录的核销序号）】
        Map<String, Long> infosNumberMap = new HashMap<>(writeOffInfos.length);
        for (DynamicObject info : writeOffInfos) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(info.getString("org.number")).append(',');
            sBuilder.append(info.getString("billno")).append(',');
            sBuilder.append(info.getString("entry.e_billno")).append(',');
            sBuilder.append(info.getString("verifyseq"));
            infosNumberMap.put(sBuilder.toString(), info.getLong("id"));
        }

        for (Map.Entry<String, Long> infoNumber : infosNumberMap.entrySet()) {
            // Split back into the four parts that fill the message placeholders in order.
            String[] infoNumberArray = infoNumber.getKey().split(",");
            String errorMsg = String.format(ResManager.loadKDString("核算组织“%1$s”，核销记录" + "主方单据“%2$s”" + "，" + "辅方单据“%3$s”" + "，" + "核销序号“%4$s”" + "，核算未自动拆单，请重新执行。",
                    "PurNoWriteOffDataCheckPlugin_5", "fi-cal-business" ,new Object[0]),
                      infoNumberArray[0], infoNumberArray[1], infoNumberArray[2], infoNumberArray[3]);//核算未自动拆单，请重新执行。

            // The exception points at the verify record id within ar_verifyrecord.
            ExceptionObj exceptionObj = new ExceptionObj(infoNumber.getValue(), this.getDataEntityType());
            exceptionObj.setDescription(errorMsg);
            exceptionObjs.add(exceptionObj);
        }
        return exceptionObjs;
    }

    private void initOrgId(DataCheckParam param) {
        // A calorg set given in the parameter is used as is. Otherwise the orgs come from enabled
        // cost accounts, limited to costAccountIdSet when that set is non-empty.
        orgIds = param.getCalorg();
        if (orgIds == null || orgIds.isEmpty()) {
            orgIds = new HashSet<>(16);
            QFilter accountQ = new QFilter("enable", QCP.equals, "1");
            if (costAccountIdSet != null && !costAccountIdSet.isEmpty()) {
                accountQ.and("id", QCP.in, costAccountIdSet);
            }
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "calorg", accountQ.toArray());
            for (DynamicObject costAccount : costAccounts) {
                orgIds.add(costAccount.getLong("calorg"));
            }
        }

        if (orgIds != null && !orgIds.isEmpty()) {
            // Only the ownerid alias is read. Each owner org found is added to orgIds, so outbound
            // bills and verify records of those orgs also match.
            String selectFileds = "number,bizorgentry.bizacctorg.number,bizorgentry.bizorg.number,bizorgentry.bizorg as ownerid";
            DynamicObjectCollection accountSysColls = AccountingSysHelper.getAccountingSysColls(new ArrayList<>(orgIds), selectFileds);
            if (!accountSysColls.isEmpty()){
                for(DynamicObject accountSysColl : accountSysColls){
                    orgIds.add(accountSysColl.getLong("ownerid"));
                }
            }
        }
        return;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        // Returns null here. All of the checking happens in the single-argument overload.
        return null;
    }
}
