/*
 * Collects FIFO cost-calculation report heads and their detail rows in memory, then writes them to
 * t_cal_caloutrpt and t_cal_caloutrptentry with batched SQL. A caller sets the org, period, entity
 * name, operation type and base-data field map. It then calls createOrUpdateRpt for each dimension
 * key, so rptMap holds a head per key that is new, reloaded by id through rptCacheMap, or reused
 * from the FIFO balance table. addRptEntry and addRptEntry4CostAdjust append rows whose in, out
 * and balance columns are "qty * price = amount" strings, numbered through each head's nextSeq.
 * writeRptBySql then inserts new heads, inserts all rows and updates the heads that came from the
 * database.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.IDGenerator;

/**
 * Nothing in the class clears its maps, so heads accumulate for the instance's lifetime and
 * writeRptBySql writes everything collected so far.
 */
public class CalInTimeFifoRptHolder {

    /**
     * Read once per instance from the calculation parameters; when true, createOrUpdateRpt first
     * tries to attach a new key to an existing report found through cal_balance_fifo before
     * creating a fresh head.
     */
    private final Boolean fifoZeroAppendRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.FIFO_ZERO_APPEND_RPT);
    /**
     * Report id to an id-only head built by createEmptyRptDycs; these heads are flagged as coming
     * from the database, so writeRptBySql updates them instead of inserting.
     */
    private Map<Object, DynamicObject> rptCacheMap = new HashMap(16);
    /**
     * Filled by createEmptyRptDycs and read by getCurrSeq only when a reloaded head's in-memory
     * nextSeq is still 1 or less.
     */
    private Map<Long, Integer> rptIdNextSeqDbMap = new HashMap(16); // 存放计算报表头分录的 下一个分录顺序号(seq)
    /**
     * All of these values are added to the sharding periods in writeRptBySql, so the stored period
     * of a reloaded head is covered even if it differs from the current period.
     */
    private Map<Long, Long> rptIdPeriodDbMap = new HashMap(16); // 存放计算报表头的 期间
    /**
     * New head ids are taken from here in createNewRpt, while entry ids come from entryIdGenerator
     * only at write time, so rows in memory carry no database entry id.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");
    private final IDGenerator entryIdGenerator = new IDGenerator("t_cal_caloutrptentry");
    /**
     * Dimension key (material id first, then dimension values, comma separated) to the head that
     * will be persisted; only heads reachable from this map are written by writeRptBySql.
     */
    private Map<String, DynamicObject> rptMap = new HashMap();
    /**
     * The 19 placeholders follow the headParam index order built in writeRptBySql, so the column
     * list and that array must change together.
     */
    private static final String insertSql =
        "insert into t_cal_caloutrpt(FID,FCOSTACCOUNTID,FDIVIDEBASISID,FCALDIMENSIONID,FDIVIDEBASISVALUE,FCALDIMENSIONVALUE,FMATERIALID,FACCOUNTTYPE,FPERIODID,FCALTIME,FCALSTATUS,FNEXTSEQ,FCALORGID,FCALRANGEID,foperationuserid,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid) values (?,?,?,?,?,?,?,?,?,?,?, " +
            "       ?,?,?,?,?,?,?,?)";
    /**
     * The 15 placeholders match the entryParam indexes in writeRptBySql in the same order.
     */
    private static final String insertEntrySql =
        "insert into t_cal_caloutrptentry(FID,FENTRYID,FSEQ,FBIZBILLID,FBIZBILLENTRYID,FBILLTYPENUM,FBILLTYPE,FBILLNUMBER,FINSTR,FOUTSTR,FBALANCESTR,FPARENTENTRYID,FBIZDATE,FAUDITDATE,FDESCRIBE) values (?,?,?,?,?,?,?,?,?,?,?, " +
            "       ?,?,?,?)";
    /**
     * Twelve placeholders with fid last, matching headUpdateParam where index 11 is the report id.
     */
    private static final String updateSql = "update t_cal_caloutrpt set FNEXTSEQ = ?,fcaltime = ?,foperationuserid = ?, fdividebasisid = ?, fdividebasisvalue = ?, fcaldimensionid = ?, fcaldimensionvalue= ?, fassistid=?, fconfiguredcodeid=?, fprojectid=?,ftracknumberid=? where fid = ?";

    /**
     * Copied into a head only when updateRptHeadInfo fills its identity fields, so it must be set
     * before the first createOrUpdateRpt call; curPeriodId has the same rule.
     */
    private Long calOrgId;
    private long curPeriodId;
    /**
     * Tells getZeroBalRptInfo which dimension fields hold base-data ids (compared as Long) rather
     * than plain text; it must be set before that lookup runs.
     */
    private Map<String, Boolean> fieldIsBaseDateMap;
    /**
     * Selects how addRptEntry fills the describe column: raw cost source for cost-adjust entities,
     * translated source names for cost-record entities.
     */
    private String entityName;
    /**
     * The value "0" negates the in and out figures and adds a reversal label to the bill type.
     */
    private String opType;

    /**
     * Separator joining the individual dimension values in dividebasisvalue and caldimensionvalue.
     */
    private static final char innerSplit = '_';
    /**
     * Cost sub-element id to name, shown as the bill number of sub-element rows; filled once at
     * construction and never refreshed.
     */
    private final Map<Long, String> subEleIdNameMap = new HashMap<>(16);

    /**
     * Construction runs a query against cad_subelement, so every new holder costs one database
     * round trip.
     */
    public CalInTimeFifoRptHolder() {
        cacheSubEleIdNameMap();
    }

    /**
     * Registers an id-only head for each given report id and then reads nextseq and period for
     * every cached id, so getCurrSeq and writeRptBySql can continue the stored numbering and
     * sharding.
     */
    public void createEmptyRptDycs(Set<Long> rptIdSet) {
        for (Long rptId : rptIdSet) {
            // A null or zero id means no stored report exists, so no shell is made for it.
            if (rptId == null || rptId.equals(0L)) {
                continue;
            }
            DynamicObject rptDyc = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
            rptDyc.set("id", rptId);
            this.rptCacheMap.put(rptId, rptDyc);
            // Marking the shell as loaded makes writeRptBySql send it through the update branch
            // and lets getCurrSeq fall back to the stored nextseq.
            rptDyc.getDataEntityState().setFromDatabase(true);
        }

        // The query covers every id cached so far, not only the ones passed in, so earlier
        // reloaded heads are read again and their map values overwritten with current database
        // values.
        Set<Object> rptIds = this.rptCacheMap.keySet();
        QFilter calRptIdsFilter = new QFilter("id", "in", rptIds);
        try (DataSet rptDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calculateoutrpt",
            "id,nextseq,period", new QFilter[] {calRptIdsFilter}, null)) {
            for (Row rptD : rptDs) {
                this.rptIdNextSeqDbMap.put(rptD.getLong("id"), rptD.getInteger("nextseq"));
                this.rptIdPeriodDbMap.put(rptD.getLong("id"), rptD.getLong("period"));
            }
        }
    }

    /**
     * Builds the three parameter batches from rptMap and runs them in a fixed order: head inserts,
     * row inserts under a sharding hint, then head updates.
     */
    public void writeRptBySql() {
        List<Object[]> headParams = new ArrayList<>(16);
        List<Object[]> entryParams = new ArrayList<>(rptMap.size());
        List<Object[]> headUpdateParams = new ArrayList<>(16);
        Set<Long> costaccountIds = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        // Stored periods of reloaded heads seed the hint values because those heads may hold a
        // period other than the one set on the in-memory object.
        periods.addAll(rptIdPeriodDbMap.values());
        for (Map.Entry<String, DynamicObject> entry : rptMap.entrySet()) {
            DynamicObject caloutRptInfo = entry.getValue();
            DynamicObjectCollection rptEntryInfos = caloutRptInfo.getDynamicObjectCollection("entryentity");
            Long id = caloutRptInfo.getLong("id");
            // Ends as the seq of the last row of this head, so the stored next sequence becomes
            // that value plus one; rows numbered 3, 4 and 5 give FNEXTSEQ 6, and a head without
            // rows gives 1.
            int nextSeq = 0;
            for (DynamicObject rptEntryInfo : rptEntryInfos) {
                // Only heads that have rows contribute cost-account ids and periods, since the
                // hint is used only for the row insert.
                costaccountIds.add(caloutRptInfo.getLong("costaccount"));
                periods.add(caloutRptInfo.getLong("period"));
                Object[] entryParam = new Object[15];
                entryParam[0] = id;
                entryParam[1] = entryIdGenerator.getId();
                nextSeq = rptEntryInfo.getInt("seq");
                entryParam[2] = nextSeq;
                entryParam[3] = rptEntryInfo.getLong("bizbillid");
                entryParam[4] = rptEntryInfo.getLong("bizbillentryid");
                entryParam[5] = rptEntryInfo.getString("billtypenum");
                entryParam[6] = rptEntryInfo.getString("billtype");
                entryParam[7] = rptEntryInfo.getString("billnumber");
                entryParam[8] = rptEntryInfo.getString("instr");
                entryParam[9] = rptEntryInfo.getString("outstr");
                entryParam[10] = rptEntryInfo.getString("balancestr");
                entryParam[11] = rptEntryInfo.getLong("parententryid");
                // Both dates must be set on every row; a null date fails the Timestamp conversion
                // and stops the whole write.
                Date bizDate = rptEntryInfo.getDate("bizdate");
                entryParam[12] = new Timestamp(bizDate.getTime());
                Date auditDate = rptEntryInfo.getDate("auditdate");
                entryParam[13] = new Timestamp(auditDate.getTime());
                entryParam[14] = rptEntryInfo.getString("describe");
                entryParams.add(entryParam);
            }
            // 新增的报表
            if (!entry.getValue().getDataEntityState().getFromDatabase()) {
                Object[] headParam = new Object[19];

                headParam[0] = id;
                headParam[1] = caloutRptInfo.getLong("costaccount");
                headParam[2] = caloutRptInfo.getLong("dividebasis");
                headParam[3] = caloutRptInfo.getLong("caldimension");
                headParam[4] = caloutRptInfo.getString("dividebasisvalue");
                headParam[5] = caloutRptInfo.getString("caldimensionValue");
                headParam[6] = caloutRptInfo.getLong("material");
                headParam[7] = caloutRptInfo.getString("accounttype");
                headParam[8] = caloutRptInfo.getLong("period");
                headParam[9] = caloutRptInfo.getDate("caltime");
                headParam[10] = caloutRptInfo.getString("calstatus");
                headParam[11] = nextSeq + 1;
                headParam[12] = caloutRptInfo.getLong("calorg");
                headParam[13] = caloutRptInfo.getLong("calrange");
                headParam[14] = caloutRptInfo.getLong("operationuser");
                headParam[15] = caloutRptInfo.getLong("assist");
                headParam[16] = caloutRptInfo.getLong("configuredcode");
                headParam[17] = caloutRptInfo.getLong("project");
                headParam[18] = caloutRptInfo.getLong("tracknumber");
                headParams.add(headParam);
            } else {
                Object[] headUpdateParam = new Object[12];
                headUpdateParam[0] = nextSeq + 1;
                // The update stamps the current time rather than the caltime held on the head
                // object.
                headUpdateParam[1] = new Timestamp(TimeServiceHelper.now().getTime());
                headUpdateParam[2] = caloutRptInfo.get("operationuser");
                headUpdateParam[3] = caloutRptInfo.get("dividebasis");
                headUpdateParam[4] = caloutRptInfo.get("dividebasisvalue");
                headUpdateParam[5] = caloutRptInfo.get("caldimension");
                headUpdateParam[6] = caloutRptInfo.get("caldimensionvalue");
                headUpdateParam[7] = caloutRptInfo.getLong("assist");
                headUpdateParam[8] = caloutRptInfo.getLong("configuredcode");
                headUpdateParam[9] = caloutRptInfo.getLong("project");
                headUpdateParam[10] = caloutRptInfo.getLong("tracknumber");
                headUpdateParam[11] = id;
                headUpdateParams.add(headUpdateParam);
            }
        }
        DBRoute dbRoute = new DBRoute("cal");
        // Heads are inserted before rows so the rows reference heads that already exist by the
        // time the row batch runs.
        if (!headParams.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql, headParams);
        }
        // The hint names the head table's cost-account and period values collected above;
        // try-with-resources ends it right after the row batch, so head inserts and updates run
        // without it.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt", new ShardingHintContext.ShardingHintCondition[] {
            new ShardingHintContext.ShardingHintCondition("FCOSTACCOUNTID", FilterType.in_range, costaccountIds),
            new ShardingHintContext.ShardingHintCondition("FPERIODID", FilterType.in_range, periods),})) {
            ctx.set();
            if (!entryParams.isEmpty()) {
                DB.executeBatch(dbRoute, insertEntrySql, entryParams);
            }
        }
        if (!headUpdateParams.isEmpty()) {
            DB.executeBatch(dbRoute, updateSql, headUpdateParams);
        }
    }

    public Map<String, DynamicObject> getRptMap() {
        return rptMap;
    }

    /**
     * Returns the sequence the next row of this head should take and stores it back as nextSeq. A
     * reloaded head whose in-memory value is still 1 or less continues from the stored nextseq,
     * for example 7 stays 7, while a new head starts at 1.
     */
    public int getCurrSeq(DynamicObject rptInfoDyc) {
        long calRptId = rptInfoDyc.getLong("id");
        int nextSeq = rptInfoDyc.getInt("nextSeq");
        // A zero id counts as not loaded even if the flag is set, so it never reaches the
        // stored-value lookup.
        boolean isFromDataBase = calRptId != 0 && rptInfoDyc.getDataEntityState().getFromDatabase();
        if (isFromDataBase && nextSeq <= 1) {
            Integer nextSeqDb = rptIdNextSeqDbMap.get(calRptId);
            if (nextSeqDb != null) {
                nextSeq = nextSeqDb;
            } else {
                // 异常情况, 生成新的报表id
                rptInfoDyc.set("id", DB.genLongId("t_cal_caloutrpt"));
                rptInfoDyc.getDataEntityState().setFromDatabase(false);
            }
        }
        // Clamps zero or negative values so numbering always starts at 1.
        if (nextSeq <= 1) {
            nextSeq = 1;
        }
        rptInfoDyc.set("nextSeq", nextSeq);
        return nextSeq;
    }

    /**
     * Refreshes a head from one calculation row: rebuilds its dimension value strings, stamps time
     * and user, and fills identity fields only on first use.
     */
    public void updateRptHeadInfo(DynamicObject rptInfo, boolean isEmptyRange, Row row) {
        long costaccount = row.getLong("costaccount");
        long material = row.getLong("material");
        long dividebasisid = row.getLong("dividebasis");
        long caldimensionid = row.getLong("caldimension");
        long calRangeId = row.getLong("calrange");
        String dividebasisStr = row.getString("dividebasisstr");
        String caldimensionStr = row.getString("caldimensionstr");
        String divideBasisValue = "";
        StringBuilder divideBasisValueSB = new StringBuilder();
        String caldimensionValue = "";
        StringBuilder caldimensionValueSB = new StringBuilder();
        // Each comma-separated name in dividebasisstr is a column of the row; values are joined
        // with '_' and blanks become '#', so names "a,b" with values "W1" and " " give "W1_#".
        if (StringUtils.isNotEmpty(dividebasisStr)) {
            for (String s : dividebasisStr.split(",")) {
                // Every divide-basis column must be non-null here, because toString is called
                // without a check.
                String value = row.get(s).toString();
                if (value.trim().isEmpty()) {
                    value = "#";
                }
                divideBasisValueSB.append(value).append(innerSplit);
            }
            // Drops the trailing separator appended after the last value.
            divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
        }
        if (StringUtils.isNotEmpty(caldimensionStr)) {
            for (String s : caldimensionStr.split(",")) {
                Object valueObj = row.get(s);
                // Null dimension columns are skipped entirely, so they add neither a value nor a
                // separator, unlike blanks, which become '#'.
                if (valueObj != null) {
                    String value = String.valueOf(valueObj);
                    // These four dimensions are also copied onto the head's own field of the same
                    // name as the string form of the row value.
                    if ("assist".equals(s)) {
                        rptInfo.set(s, value);
                    } else if ("configuredcode".equals(s)) {
                        rptInfo.set(s, value);
                    } else if ("project".equals(s)) {
                        rptInfo.set(s, value);
                    } else if ("tracknumber".equals(s)) {
                        rptInfo.set(s, value);
                    }
                    if (value.trim().isEmpty()) {
                        value = "#";
                    }
                    caldimensionValueSB.append(value).append(innerSplit);
                }
            }
            // Trimming only when something was appended keeps an all-null dimension list from
            // failing on an empty builder.
            if (caldimensionValueSB.length() > 0) {
                caldimensionValue = caldimensionValueSB.substring(0, caldimensionValueSB.length() - 1);
            }
        }

        // The divide-basis value is written only when the caller reports an empty range; otherwise
        // the head keeps its existing value.
        if (isEmptyRange) {
            rptInfo.set("dividebasisvalue", divideBasisValue);
        }
        rptInfo.set("caldimensionvalue", caldimensionValue);
        rptInfo.set("caltime", TimeServiceHelper.now());
        rptInfo.set("operationuser", Long.valueOf(RequestContext.get().getUserId()));
        // An unset or zero material marks a head that has never been filled, either from
        // createNewRpt or an id-only shell, so the identity fields are set once and later calls
        // leave them alone.
        if (rptInfo.get("material") == null || rptInfo.get("material").equals(0L)) {
            rptInfo.set("costaccount", costaccount);
            rptInfo.set("calorg", calOrgId);
            rptInfo.set("material", material);
            rptInfo.set("dividebasis", dividebasisid);
            rptInfo.set("caldimension", caldimensionid);
            rptInfo.set("accounttype", AccountTypeEnum.FIN_FOUT.getValue());
            rptInfo.set("calstatus", "A");
            rptInfo.set("period", curPeriodId);
            rptInfo.set("calrange", calRangeId);
        }
    }

    /**
     * Only the id is set here; the caller fills the rest through updateRptHeadInfo.
     */
    public DynamicObject createNewRpt() {
        DynamicObject rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
        rptInfo.set("id", idGenerator.getId());
        return rptInfo;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    /**
     * Makes rptMap hold a filled head for the key: an unknown id and key get a reused or new head,
     * otherwise the cached head for the id, or else the one already under the key, is refreshed
     * and mapped to the key.
     */
    public void createOrUpdateRpt(long calrptid, String key, String[] onFields, Row row, boolean isEmptyRange) {
        long costAccountId = row.getLong("costaccount");
        // Both the id cache and the key map must miss before a head is created, so repeated keys
        // or known ids never produce a second head.
        if (!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)) {
            DynamicObject rptInfo = null;
            // getZeroBalRptInfo already puts the found head into rptMap, so only the head refresh
            // is needed here.
            if (fifoZeroAppendRpt) {
                rptInfo = this.getZeroBalRptInfo(key, onFields, costAccountId);
                if (rptInfo != null) {
                    updateRptHeadInfo(rptInfo, isEmptyRange, row);
                }
            }
            if (rptInfo == null) {
                rptInfo = createNewRpt();
                updateRptHeadInfo(rptInfo, isEmptyRange, row);
                rptMap.put(key, rptInfo);
            }
        } else {
            // The id cache takes priority over the key map, so a reloaded head is used even when
            // another head is already mapped to the key.
            DynamicObject rptInfo = rptCacheMap.get(calrptid);
            if (rptInfo == null) {
                rptInfo = rptMap.get(key);
            }
            if (rptInfo != null) {
                updateRptHeadInfo(rptInfo, isEmptyRange, row);
                rptMap.put(key, rptInfo);
            }
        }
    }

    /**
     * Looks for an existing report to reuse by matching the key's values against cal_balance_fifo
     * rows and picking the most recently calculated report among those they point to. The key's
     * first value is the material id and value i+1 belongs to onFields[i].
     */
    private DynamicObject getZeroBalRptInfo(String key, String[] onFields, long costAccountId) {
        DynamicObject rptInfo = null;
        String[] keys = key.split(",");
        QFilter q = new QFilter("material", "=", Long.valueOf(keys[0]));
        q.and("costaccount", "=", Long.valueOf(costAccountId));
        for (int i = 0; i < onFields.length; i++) {
            // Cost element and sub-element fields are left out of the filter, so balance rows of
            // every element under the other dimensions match.
            if (!"costelement".equals(onFields[i]) && !"costsubelement".equals(onFields[i])) {
                // A field missing from the map is treated as plain text; for onFields
                // ["warehouse","lot"] with warehouse marked true and key "1001,5,ABC", the filter
                // is material 1001, warehouse 5L, lot "ABC".
                Boolean fieldIsBaseDate = this.fieldIsBaseDateMap.get(onFields[i]);
                boolean isBaseDate = fieldIsBaseDate == null ? false : (boolean) fieldIsBaseDate;
                if (isBaseDate) {
                    q.and(onFields[i], "=", Long.valueOf(keys[i + 1]));
                } else {
                    q.and(onFields[i], "=", keys[i + 1]);
                }
            }
        }
        DynamicObjectCollection balColl = QueryServiceHelper.query("cal_balance_fifo", "calrptid", q.toArray());
        Set<Long> balIdSet = new HashSet<>(balColl.size());
        for (DynamicObject balInfo : balColl) {
            balIdSet.add(balInfo.getLong("calrptid"));
        }
        if (!balIdSet.isEmpty()) {
            // Ordering by caltime descending with a limit of one keeps only the latest report
            // among the matched ids.
            DynamicObjectCollection rptColl = QueryServiceHelper.query("cal_calculateoutrpt", "id",
                new QFilter("id", "in", balIdSet).toArray(), "caltime desc", 1);
            if (!rptColl.isEmpty()) {
                Set<Long> rptIdSet = new HashSet<>(16);
                long rptId = rptColl.get(0).getLong("id");
                rptIdSet.add(rptId);
                // Loading the shell through createEmptyRptDycs also reads its stored nextseq and
                // period, so numbering and sharding work the same as for any reloaded head.
                createEmptyRptDycs(rptIdSet);
                rptInfo = rptCacheMap.get(rptId);
                rptMap.put(key, rptInfo);
            }
        }
        return rptInfo;
    }

    public void setFieldIsBaseDateMap(Map<String, Boolean> fieldIsBaseDateMap) {
        this.fieldIsBaseDateMap = fieldIsBaseDateMap;
    }

    /**
     * Links the given balance rows to this key's head and adds one report row for the bill,
     * formatting the in, out and balance figures. The head must already be in rptMap under the key
     * without its last two values, otherwise rptInfo is null.
     */
    public void addRptEntry(String key, FiFoBillInfo billInfo, List<FiFoBalInfo> balList, Map<Long, Long> updateRptMap) {
        String[] keys = key.split(",");
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = this.rptMap.get(rptKey);
        // nextSeq now holds the sequence this row will take; a reloaded head picks up its stored
        // value here.
        int currSeq = getCurrSeq(rptInfo);
        rptInfo.set("nextSeq", currSeq++);
        // Each balance whose stored report id is empty or differs from this head is mapped to the
        // head's id in updateRptMap; those already pointing here are skipped.
        for (FiFoBalInfo balInfo : balList) {
            Long dbRptId = balInfo.getDbRptId();
            boolean dbRptIsEmpty = dbRptId == null || dbRptId == 0;
            long newRptId = rptInfo.getLong("id");
            if (!dbRptIsEmpty && dbRptId.equals(newRptId)) {
                continue;
            }
            updateRptMap.put(balInfo.getBalId(), newRptId);
        }
        // The key's last value is the cost sub-element, with -1 marking the bill's own row; any
        // other value makes this a sub-element row.
        long costSubElement = Long.parseLong(keys[keys.length - 1]);
        boolean isSubEntry = costSubElement != -1L;
        // This return comes after the balance linking, so balances are still reassigned even when
        // a zero sub-element row is left out of the report.
        if (isSubEntry && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0
            && isBalListZero(balList)) {
            return;
        }

        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();

        int displaypricepc = billInfo.getDisplayPricePrecision();
        String billno = billInfo.getBillNo();
        String billtypenumber = billInfo.getBillTypeNum();
        String billtypename = billInfo.getBillTypeName();
        long billId = billInfo.getBillId();
        long billEntryId = billInfo.getBillEntryId();
        long eid = billInfo.getBillEntryId();
        long parentId = 0L;
        // A sub-element row shows the sub-element name as its number and points to the bill entry
        // as its parent.
        if (isSubEntry) {
            billno = subEleIdNameMap.get(costSubElement);
            parentId = eid;
            billtypename = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_0", "fi-cal-business");
        }
        Set<String> priceTypes = billInfo.getPriceTypeNames();
        StringBuilder billTypeSb = new StringBuilder();
        // Price type names are appended in full-width brackets, so a type name "X" with types
        // {"P","Q"} becomes "X（P,Q）".
        if (!priceTypes.isEmpty()) {
            billTypeSb.append('（');
            for (String priceType : priceTypes) {
                billTypeSb.append(priceType).append(',');
            }
            billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
            billTypeSb.append('）');
            billtypename = billtypename + billTypeSb;
        }
        if ("0".equals(this.opType)) {// 反审核报出
            String msg = String.format(ResManager.loadKDString("%1$s（反审核）", "FIFOCalculate_13", "fi-cal-business"), billtypename);
            billtypename = msg;
        }

        // Reads the value getCurrSeq stored above, then advances nextSeq so the next row of the
        // same head continues the numbering.
        int seq = rptInfo.getInt("nextSeq");
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq + 1);
        rptEntry.set("bizbillid", billId);
        rptEntry.set("bizbillentryid", billEntryId);
        rptEntry.set("billnumber", billno);
        rptEntry.set("billtypenum", billtypenumber);
        rptEntry.set("billtype", billtypename);
        rptEntry.set("bizdate", billInfo.getBizDate());
        rptEntry.set("auditdate", billInfo.getAuditDate());

        // Must run before the string builders below, because it rounds the quantities and costs of
        // billInfo and every balance in place, and those rounded values are what get printed.
        handlePrecision(billInfo, balList);
        rptEntry.set("instr", getInStr(billInfo, isSubEntry));
        rptEntry.set("outstr", getOutStr(billInfo, isSubEntry));
        rptEntry.set("balancestr", getBalanceStr(balList, displaypricepc, billInfo));
        rptEntry.set("parententryid", parentId);

        // Sub-element rows get no describe text in either case, and other entity names leave it
        // unset.
        String costpricesource = billInfo.getCostpricesource();
        if ("cal_costadjustbill".equals(this.entityName) || "cal_costadjust_subentity".equals(this.entityName)) {
            if (!isSubEntry) {
                rptEntry.set("describe", costpricesource);// 成本来源
            }
        } else if (!isSubEntry && ("cal_costrecord_subentity".equals(this.entityName)
            || "cal_costrecord".equals(this.entityName))) {
            String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
            if (StringUtils.isNotEmpty(costPriceSourceStr)) {
                rptEntry.set("describe", costPriceSourceStr);// 成本来源
            }
        }
    }

    /**
     * Adds report rows for one cost adjustment entry: a main row showing the adjusted amount and
     * the parent balance after it, then one child row per non-zero sub-element adjustment. The
     * head must already be in rptMap under the shortened key.
     */
    public void addRptEntry4CostAdjust(String key, FiFoBillInfo billInfo, FiFoBalInfo parentBalInfo,
        Map<Long, FiFoBalInfo> detailBalMap, DynamicObject costAdjustbill, DynamicObject costAdjustEntry) {

        String rptKey = getRptKey(key);
        DynamicObject rptInfo = this.rptMap.get(rptKey);
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        // The main row takes nextSeq as it stands, unlike the child rows below, which go through
        // getCurrSeq.
        int seq = rptInfo.getInt("nextSeq");
        if (seq == 0) {
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq + 1);
        rptEntry.set("bizbillid", costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid", costAdjustEntry.get("id"));
        rptEntry.set("billnumber", costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum", "cal_costadjustbill");
        rptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));
        String msg = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business");
        String invbillnum = costAdjustEntry.getString("invbillnum");
        if (StringUtils.isNotEmpty(invbillnum)) {
            msg = String
                .format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14", "fi-cal-business"), invbillnum);
        }
        rptEntry.set("describe", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
        rptEntry.set("billtype", msg);
        // 出库
        StringBuilder str = new StringBuilder();
        // An adjustment moves only amount, so quantity and price show zero; with quantity
        // precision 2, price precision 4, amount precision 2 and adjustamt 12.345, this gives
        // "0.00 * 0.0000 = 12.35".
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" * ")
            .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" = ")
            .append(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
        rptEntry.set("outstr", str.toString());
        // 出库后
        str.setLength(0);
        // The parent balance price is derived from cost over quantity, so quantity 10 and cost 25
        // with price precision 4 print "10.00 * 2.5000 = 25.00".
        str.append(toBigDecimalString(parentBalInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP)))
            .append(" * ")
            .append(toBigDecimalString(getPriceStr(parentBalInfo, displaypricepc).setScale(displaypricepc, BigDecimal.ROUND_HALF_UP)))
            .append(" = ").append(toBigDecimalString(parentBalInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));
        rptEntry.set("balancestr", str.toString());
        rptEntry.set("parententryid", 0L);

        // Details with a zero adjustment are skipped; every other detail id must have a balance in
        // detailBalMap, since its quantity and cost are read without a check.
        for (DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")) {
            if (detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Each child row points to the adjust entry as its parent, matching how sub-element
            // rows of a bill point to the bill entry.
            DynamicObject rpt1 = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            long costSubElement = detail.getLong("costsubelement");
            FiFoBalInfo detailBalInfo = detailBalMap.get(detail.getLong("id"));
            seq = getCurrSeq(rptInfo);
            rptInfo.set("nextSeq", seq + 1);
            rpt1.set("seq", seq);
            rpt1.set("bizbillid", costAdjustbill.get("id"));
            rpt1.set("bizbillentryid", detail.get("id"));
            String subName = subEleIdNameMap.get(costSubElement);
            rpt1.set("billnumber", subName);
            rpt1.set("billtypenum", "cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素", "MoveAddAverageCalculate_10", "fi-cal-business");
            rpt1.set("billtype", msg1);
            rpt1.set("bizdate", costAdjustbill.getDate("bookdate"));
            rpt1.set("auditdate", costAdjustbill.getDate("auditdate"));
            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" * ")
                .append(BigDecimal.ZERO.setScale(displaypricepc, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" = ")
                .append(toBigDecimalString(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));
            rpt1.set("outstr", str.toString());
            str.setLength(0);
            str.append(toBigDecimalString(detailBalInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP)))
                .append(" * ").append(toBigDecimalString(
                    getPriceStr(detailBalInfo, displaypricepc).setScale(displaypricepc, BigDecimal.ROUND_HALF_UP)))
                .append(" = ").append(toBigDecimalString(detailBalInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP)));
            rpt1.set("balancestr", str.toString());
            rpt1.set("parententryid", costAdjustEntry.getLong("id"));
        }
    }

    /**
     * Drops the last two comma-separated values of the key, so "1001,5,ABC,77,-1" becomes
     * "1001,5,ABC"; a key with fewer than two commas fails here.
     */
    private String getRptKey(String key) {
        String rptkey = key.substring(0, key.lastIndexOf(','));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
        return rptkey;
    }

    /**
     * A null or empty list counts as zero; otherwise the list is zero only when every balance has
     * a zero cost, whatever its quantity.
     */
    private boolean isBalListZero(List<FiFoBalInfo> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }
        for (FiFoBalInfo info : list) {
            if (info.getCost().compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds half up to the bill's precisions and writes the results back, so a quantity 3.456
     * with precision 2 becomes 3.46 for all later use of these objects.
     */
    private void handlePrecision(FiFoBillInfo billInfo, List<FiFoBalInfo> balList) {
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        // 分录显示精度转换
        billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
        billInfo.setCost(billInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));

        for (FiFoBalInfo balInfo : balList) {
            balInfo.setQty(balInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
            balInfo.setCost(balInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Returns the in figure only for queue type "0" and null otherwise. Sub-element rows show the
     * amount alone. Quantity 10.00 with cost 25.00, no price and price precision 2 gives "10.00 *
     * 2.50 = 25.00", or "(-10.00) * 2.50 = (-25.00)" for a reversal, since the price is never
     * negated.
     */
    private Object getInStr(FiFoBillInfo billInfo, boolean isSubEntry) {
        BigDecimal sign = BigDecimal.ONE;
        if ("0".equals(this.opType)) {// 反审核报出
            sign = new BigDecimal("-1");
        }
        String queueType = billInfo.getQueueType();

        if ("0".equals(queueType)) {
            StringBuilder str = new StringBuilder();
            if (!isSubEntry) {
                str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
                    .append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
            }
            str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
            return str.toString();
        }
        return null;
    }

    /**
     * Mirror of getInStr for queue type "1", so a bill fills either the in or the out column and
     * the other stays null.
     */
    private Object getOutStr(FiFoBillInfo billInfo, boolean isSubEntry) {
        BigDecimal sign = BigDecimal.ONE;
        if ("0".equals(this.opType)) {// 反审核报出
            sign = new BigDecimal("-1");
        }
        String queueType = billInfo.getQueueType();
        if ("1".equals(queueType)) {
            StringBuilder str = new StringBuilder();
            if (!isSubEntry) {
                str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
                    .append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
            }
            str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
            return str.toString();
        }
        return null;
    }

    /**
     * toPlainString avoids exponent notation, and negative values are wrapped in brackets, so
     * -3.50 prints as "(-3.50)".
     */
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    /**
     * Derives a unit price from cost over quantity, returning a zero scaled to the precision when
     * either is zero or the cost is null; cost 25 over quantity 3 at precision 4 gives 8.3333.
     */
    private BigDecimal getPriceStr(FiFoBalInfo balInfo, int pricePrecision) {
        if (balInfo.getCost() == null || balInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        if (balInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal price = balInfo.getCost().divide(balInfo.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
        return price;
    }

    /**
     * Prefers the bill's own non-zero price, rescaled to the display precision, and divides cost
     * by quantity only when no such price is set; a zero or null cost always yields zero, even if
     * a price is present.
     */
    private BigDecimal getPriceStr(FiFoBillInfo billInfo) {
        if (billInfo.getCost() == null || billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        if (billInfo.getPrice() != null && billInfo.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            return billInfo.getPrice().setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        if (billInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal price =
            billInfo.getCost().divide(billInfo.getQty(), billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
        return price;

    }

    /**
     * Lists the non-zero balance layers as "qty * price = cost" lines, using each layer's stored
     * price, which must be non-null.
     */
    private Object getBalanceStr(List<FiFoBalInfo> balList, int pricePrecision, FiFoBillInfo billInfo) {
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();
        StringBuilder str = new StringBuilder();
        // At most five lines are printed; a sixth non-zero layer adds "..." and stops, so seven
        // layers show five lines and the marker.
        int max = 5;
        int i = 0;
        for (FiFoBalInfo balInfo : balList) {
            if (balInfo.getQty().signum() != 0 || balInfo.getCost().signum() != 0) {
                if (i < max) {
                    str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
                        .append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP)))
                        .append(" = ").append(toBigDecimalString(balInfo.getCost())).append("\n");
                    i++;
                } else {
                    str.append("...");
                    break;
                }
            }
        }
        // With no non-zero layer, an empty list prints an all-zero line at the bill's precisions,
        // while a list of zero layers prints its last layer as it stands.
        if (str.length() <= 0) {
            if (balList.isEmpty()) {
                str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" * ")
                    .append(BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" = ")
                    .append(BigDecimal.ZERO.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append("\n");
            } else {
                FiFoBalInfo balInfo = balList.get(balList.size() - 1);
                str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
                    .append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ")
                    .append(toBigDecimalString(balInfo.getCost())).append("\n");
            }

        }
        return str.toString();
    }

    /**
     * Must be set before rows are added, because addRptEntry reads it to choose the describe text.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Must be set before rows are added; getInStr, getOutStr and the bill type label read it per
     * row.
     */
    public void setOpType(String opType) {
        this.opType = opType;
    }

    /**
     * Only sub-elements whose syncflag is "1" are loaded, so rows for other sub-elements show a
     * null bill number.
     */
    private void cacheSubEleIdNameMap() {
        QFilter subEleF = new QFilter("syncflag", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
            "cad_subelement", "id,name", subEleF.toArray(),
            null);
        for (Row row : dataSet) {
            subEleIdNameMap.put(row.getLong("id"), row.getString("name"));
        }
    }
}
