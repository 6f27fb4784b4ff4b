/*
 * Rebuilds the cost domain key on the entry rows of one costing entity and, when enabled, first
 * re-matches each entry's calculation range, calculation dimension, account type and base unit.
 * The caller sets the cost accounts, the date range and any optional filters, then calls handle,
 * which runs the optional re-match pass before reading bills again for the key pass, so the keys
 * are built from the freshly written range ids. The re-match pass loads range, dimension and
 * account-type rules into maps keyed by range id, material or group number. It then writes entries
 * in batches, also updating sub-entry base units and the linked balance rows in t_cal_bal. Each
 * batch is committed in its own new transaction and routed by a sharding hint on the bill ids.
 */
package kd.fi.cal.business.calculate.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Description: 成本域信息重新计算
 */
public class DomainReCalHandle {

    /**
     * Resolved in handle from the caller's entity name, and read by every query, table lookup and
     * entity-specific branch below.
     */
    private String entity = "";

    private List<Long> costActIds;
    private List<Long> matIds;
    private Set<String> lotNums;

    private QFilter billFs;

    private Date startDate;
    private Date endDate;
    private CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();

    /**
     * Rows per batched write; any value below 1000, including the default 0, is raised to 1000 by
     * both write loops.
     */
    private int updateBatch;

    /**
     * Ids of enabled, audited ranges with no detail rows; only for these does doUpdate keep the
     * divide-basis values in the key.
     */
    private Set<Long> emptyCalRangeIds;

    /**
     * Counts rows processed by doUpdate and is never reset, so it keeps adding up if handle runs
     * more than once on one instance.
     */
    private int entryCount = 0; // 分录总数统计

    /**
     * Filled by cacheRangeInfo: a key of the form costAccountId_value_value_ maps to its range for
     * ranges with detail rows, and the bare cost account id maps to ranges without them.
     */
    private Map<String, Long> keyRangeIdMap;
    private Map<Long,Long> rangeIdCalDimIdMap;
    private Map<Long,String> rangeIdAccTypeMap;
    // <rangeId_物料组编码,物料的计算维度>
    private Map<String, Long> rangeIdMatGroupNumCalDimIdMap;
    // <rangeId_物料Id,物料的核算特征>
    private Map<String,String> rangeIdMatIdAccTypeMap;
    // <rangeId_物料组编码,物料组核算特征>
    private Map<String,String> rangeIdMatGroupNumAccTypeMap;

    // 是否重新匹配成本计算范围、计算维度、核算特征
    private boolean isMatchRangeDimAcct;
    private boolean updateBaseUnit = false;

    /**
     * The two parent entities are swapped for their sub-entities before the metadata check, so the
     * checks and queries below run against the sub-entity.
     */
    public void handle(String entity) {
        if ("cal_costrecord".equals(entity)) {
            entity = "cal_costrecord_subentity";
        } else if ("cal_costadjustbill".equals(entity)) {
            entity = "cal_costadjust_subentity";
        }
        this.entity = entity;
        // 实体无成本域key字段，不处理
        if (EntityMetadataCache.getDataEntityType(entity).findProperty("costdomainkey") == null) {
            return;
        }
        // 差异调整单不需处理
        if ("cal_stdcostdiffbill".equals(entity)) {
            return;
        }

        // Must run before getBillDs, because it rewrites fcalrangeid and the key pass reads
        // calrange from the database afterwards.
        matchRangeDimAcctOtherField();

        // 获取无明细分录的计算范围
        this.emptyCalRangeIds = getEmptyCalRangeIds();

        DataSet billDs = getBillDs();

        doUpdate(billDs);

    }
    // 更新成本计算范围、计算维度、核算特征
    private void matchRangeDimAcctOtherField(){
        // 未开启重新匹配时不处理
        if(!isMatchRangeDimAcct){
            return;
        }
        cacheRangeInfo();

        cacheCalDimInfo();

        cacheAccType();

        DataSet billDs = getBillDs();
        // Only group memberships under this single standard value are joined, which gives each
        // material a group path to match against the range rules.
        QFilter matGroupF = new QFilter("standard", "=", 730148448254487552L);
        if(matIds != null && !matIds.isEmpty()){
            matGroupF.and("material", "in", matIds);
        }
        DataSet matGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
                "group.longnumber grouplongnum,material", matGroupF.toArray(), null);
        // The left join keeps bills whose material has no group under that standard; for those,
        // grouplongnum is null and the group lookups below are skipped.
        billDs = billDs.leftJoin(matGroupDs).on("material", "material")
                .select(billDs.getRowMeta().getFieldNames(),new String[]{"grouplongnum"})
                .finish();
        List<Object[]> updateParams = new ArrayList<>(16);
        Set<Long> tmpBillIds = new HashSet<>(16);
        for (Row row : billDs) {
            String billDivBas = row.getString("dividebasis");
            if (billDivBas == null) { billDivBas = ""; }
            Long billCostAcctId =  row.getLong("costaccount");
            Long billMatId =  row.getLong("material");
            String billMatGLongNum =  row.getString("grouplongnum");
            // Builds the key the same way as cacheRangeInfo: cost account, then each divide-basis
            // value in the cost account's order, each followed by "_", with null written as "0".
            // For example, account 100 with basis "org,warehouse" and values 5 and null gives
            // "100_5_0_".
            StringBuilder notEmpKeySB = new StringBuilder();
            notEmpKeySB.append(billCostAcctId).append("_");
            for (String div : billDivBas.split(",")) {
                if(!div.isEmpty()){
                    Object divValue = row.get(div);
                    String divValueStr = divValue == null ? "0" : divValue.toString();
                    notEmpKeySB.append(divValueStr).append("_");
                }
            }
            String costAccDivValue = notEmpKeySB.toString();
            Long billRangeId = keyRangeIdMap.get(costAccDivValue);
            // Falls back to the cost account on its own, which is how ranges without detail rows
            // are keyed.
            if(billRangeId == null || billRangeId.equals(0L)){
                billRangeId = keyRangeIdMap.get(billCostAcctId.toString());
            }
            boolean isNoMatchRange = billRangeId == null || billRangeId.equals(0L);
            if(isNoMatchRange){
                // 未匹配计算范围，不进行处理
                continue;
            }
            // 计算维度更新
            Long rangeCalDimId = rangeIdCalDimIdMap.get(billRangeId);
            // Group paths are split on "!" and walked from the last segment back to the first, so
            // the deepest group rule wins. For example, "01!0102!010203" tries range_010203, then
            // range_0102, then range_01. The walk is skipped when the range's own dimension is 0.
            if(billMatGLongNum != null && !rangeCalDimId.equals(0L)){
                String[] groupNums = billMatGLongNum.split("!");
                for (int i = groupNums.length - 1;i>=0;i--) {
                    String groupNum = groupNums[i];
                    if(rangeIdMatGroupNumCalDimIdMap.containsKey(billRangeId + "_"+groupNum)){
                        rangeCalDimId = rangeIdMatGroupNumCalDimIdMap.get(billRangeId + "_"+groupNum);
                        break;
                    }
                }
            }
            // 核算特征更新
            String rangeAccType = rangeIdAccTypeMap.get(billRangeId);
            // The account-type walk has no zero check, and a rule set for the exact material,
            // applied just after, overrides any group rule.
            if(billMatGLongNum != null){
                String[] groupNums = billMatGLongNum.split("!");
                for (int i = groupNums.length - 1;i>=0;i--) {
                    String groupNum = groupNums[i];
                    if(rangeIdMatGroupNumAccTypeMap.containsKey(billRangeId + "_"+groupNum)){
                        rangeAccType = rangeIdMatGroupNumAccTypeMap.get(billRangeId + "_"+groupNum);
                        break;
                    }
                }
            }
            // 物料核算特征
            String matAccType = rangeIdMatIdAccTypeMap.get(billRangeId + "_"+billMatId);
            if(matAccType != null && StringUtils.isNotEmpty(matAccType)){
                rangeAccType = matAccType;
            }
            Long billId = row.getLong("id");

            Long entryId = row.getLong("entryid");
            // The month-end balance entity has no separate entry rows, so its header id serves as
            // the row key and the update matches on fid.
            if(!StringUtils.isEmpty(entity) && "cal_inventorybalance".equals(entity)){
                // 月末结存表，只有一个单据头
                entryId = billId;
            }
            Long matBaseUnit = row.getLong("matbaseunit");
            Long billBaseUnit = row.getLong("billbaseunit");

            // The material's base unit is written only when base-unit updating is on; otherwise
            // the bill's current unit is written back unchanged.
            matBaseUnit = isUpdateBaseUnit()?matBaseUnit:billBaseUnit;

            // Index layout [range, dimension, account type, base unit, row id] is relied on by
            // updateBillBaseUnit (3, 4), updateBalData (4) and collectBalUpdateParams (0 to 3).
            Object[] updateParam = new Object[] {billRangeId,rangeCalDimId,rangeAccType,matBaseUnit,entryId};
            tmpBillIds.add(billId);
            updateParams.add(updateParam);
            // 每批至少1000条
            int dbBatch = this.updateBatch < 1000 ? 1000 : this.updateBatch;
            if (updateParams.size() >= dbBatch) {
                saveRangeDimAcct2Db(tmpBillIds, updateParams);
                tmpBillIds = new HashSet<>(16);
                updateParams = new ArrayList<>(16);
            }
        }
        saveRangeDimAcct2Db(tmpBillIds, updateParams);
    }

    /**
     * Builds each row's key from the shared helper, whose setters are all overwritten per row, and
     * writes it in batches. The returned list is only the final batch, which has already been
     * saved.
     */
    private List<Object[]> doUpdate(DataSet billDs) {
        List<Object[]> updateParams = new ArrayList<>(16);
        Set<Long> tmpBillIds = new HashSet<>(16);
        for (Row row : billDs) {
            String divideBasis = row.getString("dividebasis");
            String calDimension = row.getString("caldimension");
            if (divideBasis == null) { divideBasis = ""; }
            if (calDimension == null) {calDimension = "";}
            // 分割计算维度和划分依据的值
            String divValues = getDimensionValueStr(row, divideBasis);
            // Dimension values always go into the key, with missing values written as "#".
            String dimValues = getDimensionValueStr(row, calDimension);

            Long billId = row.getLong("id");
            Long entryId = row.getLong("entryid");

            costDomainKeyHelper.setCalDimensionValue(dimValues);
            Long calRangeId = row.getLong("calrange");
            // 计算范围无明细分录时，以划分依据实际值生成成本域key值
            if (!emptyCalRangeIds.contains(calRangeId)) {
                divValues = "";
            }
            costDomainKeyHelper.setCalrange(calRangeId);
            costDomainKeyHelper.setCostaccount(row.getLong("costaccount"));
            costDomainKeyHelper.setDivideBasisValue(divValues);
            costDomainKeyHelper.setMaterial(row.getLong("material"));
            String dominKey = costDomainKeyHelper.getCostDomainDimsionKey();

            Object[] updateParam = new Object[]{dominKey, entryId};
            tmpBillIds.add(billId);
            updateParams.add(updateParam);
            // 每批至少1000条
            int dbBatch = this.updateBatch < 1000 ? 1000 : this.updateBatch;
            if (updateParams.size() >= dbBatch) {
                save2Db(tmpBillIds, updateParams);
                tmpBillIds = new HashSet<>(16);
                updateParams = new ArrayList<>(16);
            }
            entryCount ++;
        }

        save2Db(tmpBillIds, updateParams);
        return updateParams;
    }

    /**
     * Writes keys for one batch. The sharding hint limits routing to the main-table fids in
     * tmpBillIds, and the new transaction commits this batch on its own.
     */
    private void save2Db(Set<Long> tmpBillIds, List<Object[]> updateParams) {
        if (updateParams.isEmpty()) {
            return;
        }
        String mainTalbe = this.getTableName(entity);
        // 分录表名字
        String entryTable = this.getTableName(getEntryName(entity));
        // 更新sql
        String sql = "update %s set fcostdomainkey = ? where fentryid = ? ";
        // 月末结存更新FID字段
        if (!StringUtils.isEmpty(entity) && "cal_inventorybalance".equals(entity)) {
            sql = "update %s set fcostdomainkey = ? where fid = ? ";
        }
        sql = String.format(sql, entryTable);
        try (ShardingHintContext ctx = ShardingHintContext.create(mainTalbe,
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
                        FilterType.in_range, tmpBillIds)})) {
            ctx.set();
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, updateParams);
            }
        }
    }

    /**
     * The division-basis and calculation-dimension field names go into a set, so a field listed in
     * both is selected once. Each field is aliased to its own name, which lets
     * getDimensionValueStr and the key loop read values by the names found in the dividebasis and
     * caldimension strings.
     */
    private DataSet getBillDs() {
        List<QFilter> billFs = buildFilter();
        // 获取 划分依据、计算维度、成本账簿、成本计算范围、物料的维度值
        Set<String> selFields = new HashSet<>(16);
        String[] divideBasis = CommonSettingHelper.getDivideBasis();
        String[] calDimensions = CommonSettingHelper.getCalDimension();
        // 构造field
        StringBuilder selSB = new StringBuilder();
        selFields.addAll(Arrays.asList(divideBasis));
        selFields.addAll(Arrays.asList(calDimensions));
        // 添加固定参数
        selFields.add("costaccount");
        selFields.add("calrange");
        selFields.add("material");
        for (String field : selFields) {
            String fieldPath = CommonUtils.getFieldPath(this.entity, field);
            selSB.append(fieldPath).append(" as ").append(field).append(",");
            // Material also brings its base unit as matbaseunit and the bill's own unit as
            // billbaseunit, for the base-unit choice in the re-match pass.
            if("material".equals(field)){
                selSB.append(fieldPath).append(".baseunit as matbaseunit,");
                String billBaseUnitFieldPath = CommonUtils.getFieldPath(entity, "baseunit");
                selSB.append(billBaseUnitFieldPath).append(" as billbaseunit,");
            }
        }
        String calDimField = CommonUtils.getFieldPath(this.entity, "caldimension");
        selSB.append(calDimField);
        selSB.append(".caldimension as caldimension,");
        selSB.append("costaccount.dividebasis.dividebasis as dividebasis,");
        // sel 主键
        selSB.append("id,");
        selSB.append(getEntryName(entity)).append(".id as entryid");

        // 查询
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entity, selSB.toString(),
                billFs.toArray(new QFilter[] {}), null);
        return billDs;
    }

    /**
     * The date window is half-open, from startDate inclusive to endDate exclusive. Material and
     * lot filters apply to the entry holding the cost domain key and are added only when their
     * lists are non-empty, while the caller's extra filter is appended as given.
     */
    private List<QFilter> buildFilter() {
        List<QFilter> qFilters = new ArrayList<>(16);
        QFilter acctFilter = new QFilter("costaccount", "in", costActIds);
        QFilter startFilter = new QFilter("bookdate", ">=", startDate);
        QFilter endFilter = new QFilter("bookdate", "<", endDate);
        qFilters.add(acctFilter);
        qFilters.add(startFilter);
        qFilters.add(endFilter);

        String entryName = getEntryName(entity);
        if (matIds != null && matIds.size() > 0) {
            QFilter matFilter = new QFilter(entryName + ".material", "in", matIds);
            qFilters.add(matFilter);
        }
        if (lotNums != null && lotNums.size() > 0) {
            QFilter lotFilter = new QFilter(entryName + ".lot", "in", lotNums);
            qFilters.add(lotFilter);
        }
        if (billFs != null) {
            qFilters.add(billFs);
        }
        return qFilters;
    }

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public List<Long> getCostActIds() {
        return costActIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public List<Long> getMatIds() {
        return this.matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    /**
     * Looks the name up among all entities of the current entity's type, whatever the argument's
     * own parent, and returns that table's database alias.
     */
    private String getTableName(String entityOrEntry) {
        String entryTable = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entityOrEntry).getAlias();
        return entryTable;
    }

    /**
     * Name of the entity that holds the costdomainkey field, used as the entry prefix in queries
     * and as the table to update.
     */
    private String getEntryName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).findProperty("costdomainkey").getParent().getName();
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Joins the named field values with "_" after each one, skipping empty names and writing null
     * or "" as "#". For example, "org,warehouse" with values 5 and "" gives "5_#_", and an empty
     * name list gives "".
     */
    private String getDimensionValueStr(Row row, String dividebasis) {
        StringBuilder dimensionStr = new StringBuilder();
        for (String dim : dividebasis.split(",")) {
            if (StringUtils.isEmpty(dim)) {
                continue;
            }
            Object value = row.get(dim);
            // 划分依据和计算维度值可能为空，使用#代替
            if (value == null || "".equals(value)) {
                value = "#";
            }
            dimensionStr.append(value);
            dimensionStr.append("_");
        }
        return dimensionStr.toString();
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    /**
     * 获取无明细分录的计算范围id
     */
    private Set<Long> getEmptyCalRangeIds() {
        // Only enabled ranges with status C under the configured cost accounts are checked, and a
        // range counts as empty when its entry collection is null or empty.
        Set<Long> emptyEntryCalrange = new HashSet<>(16);
        QFilter calrangeFilter = new QFilter("enable", "=", true);
        calrangeFilter.and("status", "=", "C");
        calrangeFilter.and("costaccount", "in", costActIds);
        Map<Object, DynamicObject> calranges = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
                calrangeFilter.toArray());
        if (calranges == null || calranges.isEmpty()) {
            // 避免返回null
            return new HashSet<>(0);
        } else {
            for (DynamicObject calrange : calranges.values()) {
                DynamicObjectCollection entry = calrange.getDynamicObjectCollection("entry");
                if (entry != null && !entry.isEmpty()) {
                    continue;
                }
                // 无分录
                emptyEntryCalrange.add(calrange.getLong("id"));
            }
            return emptyEntryCalrange;
        }
    }

    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public int getEntryCount() {
        return entryCount;
    }

    /**
     * Keeps only group-level dimension rules, keyed rangeId_groupNumber. Rows without a group
     * number are dropped, so each range's own dimension is the only dimension used when no group
     * rule matches.
     */
    private void cacheCalDimInfo(){
        QFilter  calDimF = new QFilter("calrange.id", "in", keyRangeIdMap.values());
        calDimF.and("status", "=", "C");
        calDimF.and("enable", "=", "1");
        String calDimSels = "calrange,entry.material material,entry.materialgroup.number as matgroupnum,entry.caldimension caldimension";
        DataSet calDimDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_materialdimension", calDimSels, calDimF.toArray(), null);
        rangeIdMatGroupNumCalDimIdMap = new HashMap<>(16);
        for(Row row:calDimDs){
            Long calrangeId = row.getLong("calrange");
            row.getLong("material");
            Long calDimId = row.getLong("caldimension");
            String groupNo = row.getString("matgroupnum");
            if(groupNo != null && StringUtils.isNotEmpty(groupNo)){
                rangeIdMatGroupNumCalDimIdMap.put(calrangeId+"_"+groupNo,calDimId);
            }
        }
    }
    // 缓存计算范围的匹配key、计算维度、核算特征
    private void cacheRangeInfo(){
        // Maps are rebuilt on each call, so a second run does not keep stale ranges.
        keyRangeIdMap = new HashMap<>(16);
        rangeIdCalDimIdMap = new HashMap<>(16);
        rangeIdAccTypeMap = new HashMap<>(16);
        QFilter costActF = new QFilter("costaccount", "in", costActIds);
        costActF.and("status","=","C");
        costActF.and("enable","=",Boolean.TRUE);
        StringBuilder divSB = new StringBuilder();
        String[] divideBasis = CommonSettingHelper.getDivideBasis();
        for(String div : divideBasis){
            String fieldPath = CommonUtils.getFieldPath("cal_bd_calrange", div);
            divSB.append(fieldPath).append(" as ").append(div).append(",");
        }
        divSB = divSB.deleteCharAt(divSB.length() - 1);
        String divStr = divSB.toString();
        // Selecting entry.id yields one row per range detail row, and each detail row's divide
        // values produce their own key for the same range. When two rows produce the same key, the
        // later row overwrites the earlier one.
        String divSels = "id,costaccount,accounttype,dividebasis.dividebasis dividebasis,caldimension,entry.id entryid,"+divStr;
        DataSet rangeIdDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", divSels, costActF.toArray(), null);
        for(Row row:rangeIdDs){
            Long rangeId = row.getLong("id");
            Long entryId = row.getLong("entryid");
            Long costAccId =  row.getLong("costaccount");
            String curDivideBasis =  row.getString("dividebasis");
            Long calDimId =  row.getLong("caldimension");
            String accType =  row.getString("accounttype");
            String key = "";
            // 明细为空，只按成本账簿匹配
            if(entryId == null || entryId.equals(0L)){
                key = costAccId.toString();
            }else{
                // 匹配成本账簿 + 划分依据值
                StringBuilder notEmpKeySB = new StringBuilder();
                notEmpKeySB.append(costAccId).append("_");
                for (String div : curDivideBasis.split(",")) {
                    if(!div.isEmpty()){
                        Object divValue = row.get(div);
                        String divValueStr = divValue == null ? "0" : divValue.toString();
                        notEmpKeySB.append(divValueStr).append("_");
                    }
                }
                key = notEmpKeySB.toString();
            }
            keyRangeIdMap.put(key, rangeId);
            rangeIdCalDimIdMap.put(rangeId,calDimId);
            rangeIdAccTypeMap.put(rangeId, accType);
        }
    }

    /**
     * A rule row that names a material fills the material map, and one that names a group fills
     * the group map; a row carrying both fills both.
     */
    private void cacheAccType(){
        rangeIdMatIdAccTypeMap = new HashMap<>(16);
        rangeIdMatGroupNumAccTypeMap = new HashMap<>(16);
        QFilter accTypeF = new QFilter("calrange.id", "in", keyRangeIdMap.values());
        accTypeF.and("status", "=", "C");
        accTypeF.and("enable", "=", "1");
        String accTypeSels = "calrange,entry.material material,entry.materialgroup.number as matgroupnum,entry.accounttype accounttype";
        DataSet calDimDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_accounttype", accTypeSels, accTypeF.toArray(), null);

        for(Row row:calDimDs){
            Long calrangeId = row.getLong("calrange");
            Long materialId = row.getLong("material");
            String acctType = row.getString("accounttype");
            String groupNo = row.getString("matgroupnum");
            if(materialId != null && !materialId.equals(0L)){
                rangeIdMatIdAccTypeMap.put(calrangeId+"_"+materialId,acctType);
            }
            if(groupNo != null && StringUtils.isNotEmpty(groupNo)){
                rangeIdMatGroupNumAccTypeMap.put(calrangeId+"_"+groupNo,acctType);
            }
        }
    }


    /**
     * Writes the re-matched fields for one batch. The base-unit column name comes from the
     * entity's metadata, and the SQL formats the table first and that column second. Sub-entry
     * base units are updated inside the same sharding scope, and balance rows are updated in a
     * separate Algo context so the data sets it creates are released when it closes.
     */
    private void saveRangeDimAcct2Db(Set<Long> tmpBillIds, List<Object[]> updateParams) {
        if (updateParams.isEmpty()) {
            return;
        }
        String mainTalbe = this.getTableName(entity);
        // 分录表名字
        String entryTable = this.getTableName(getEntryName(entity));
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity).findProperty("baseunit");
        String baseUnitAlias = property.getAlias();
        // 更新sql
        String sql = "update %s set fcalrangeid = ?,fcaldimensionid = ?,faccounttype=?,%s=? where fentryid = ? ";
        // 月末结存更新FID字段
        if (!StringUtils.isEmpty(entity) && "cal_inventorybalance".equals(entity)) {
            sql = "update %s set fcalrangeid = ?,fcaldimensionid = ?,faccounttype=?,%s=? where fid = ? ";
        }
        sql = String.format(sql, entryTable,baseUnitAlias);
        try (ShardingHintContext ctx = ShardingHintContext.create(mainTalbe,
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid",
                        FilterType.in_range, tmpBillIds)})) {
            ctx.set();
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, updateParams);
            }
            // 同步更新费用明细的基本单位
            updateBillBaseUnit(updateParams);
        }
        // 同步更新结存数据
        try (AlgoContext context = Algo.newContext()) {
            updateBalData(tmpBillIds, updateParams);
        }
    }

    private void updateBillBaseUnit(List<Object[]> updateParams){
        // 核算成本记录或期初单据时，需要更新费用明细的基本单位
        boolean isNeedUpdateEntity = "cal_costrecord_subentity".equals(entity) || "cal_initbill".equals(entity);
        if(!isNeedUpdateEntity || !isUpdateBaseUnit()){
            return;
        }
        String subEntryTable = this.getTableName(getSubEntryName(entity));
        String detailSql = "update %s set fbaseunitid=? where fentryid = ? ";
        detailSql = String.format(detailSql,subEntryTable);
        List<Object[]> detailParams = new ArrayList<>(16);
        for(Object[] updateParam : updateParams){
            // Each sub-entry update takes the base unit at index 3 and the row id at index 4.
            detailParams.add(new Object[]{updateParam[3],updateParam[4]});
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailSql, detailParams);
        }
    }

    public void setIsMatchRangeDimAcct(boolean  isMatchRangeDimAcct){
        this.isMatchRangeDimAcct = isMatchRangeDimAcct;
    }

    /**
     * Skips entities without a cost sub-element field and entities whose field sits on a JSON
     * sub-entry, since those have no sub-entry table to join to balances.
     */
    private void updateBalData(Set<Long> tmpBillIds, List<Object[]> updateParams){
        // 月末结存表不存在费用项
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty("costsubelement");
        if(prop == null){
            return;
        }
        // 费用项在Json子分录上的直接返回
        IDataEntityType parentProp = prop.getParent();
        if(parentProp instanceof JsonSubEntryType){
            return;
        }
        Map<Long, Object[]> entryIdUpdateParamMap = new HashMap<>(16);
        for(Object[] updateParam : updateParams) {
            // If the same row id appears twice in a batch, the later parameter set replaces the
            // earlier one in this map.
            Long entryId = (Long)updateParam[4];
            entryIdUpdateParamMap.put(entryId,updateParam);
        }

        // 获取业务单据明细 与 费用项明细的对照关系
        DataSet billDs = getBill4BalDs(tmpBillIds,entryIdUpdateParamMap.keySet());

        // bal与bal_sp关联后的数据
        DataSet balSpDs = getBalSpDs(tmpBillIds,billDs);

        List<Object[]> balUpdateParams = collectBalUpdateParams(entryIdUpdateParamMap,balSpDs);

        saveBalInfo2Db(balUpdateParams);
    }

    // 收集bal中需要更新的参数
    private List<Object[]> collectBalUpdateParams(Map<Long, Object[]> entryIdUpdateParamMap,DataSet balSpDs){
        List<Object[]> balUpdateParams = new ArrayList<>(16);
        Set<Long> balIds = new HashSet<>(16);
        // Sorting by balance id keeps each balance's rows together; balIds ensures only the first
        // differing row of a balance produces an update.
        balSpDs = balSpDs.orderBy(new String[]{"balid"});
        for(Row row : balSpDs){
            Long balId = row.getLong("balid");
            Long entryId = row.getLong("entryid");
            String balAcctType = row.getString("faccounttype");
            Long balCalRangeId = row.getLong("fcalrangeid");
            Long balDimId = row.getLong("fcaldimensionid");
            Long balBaseUnitId = row.getLong("balbaseunitid");
            Object[] updateParam = entryIdUpdateParamMap.get(entryId);
            Object newCalRangeId = updateParam[0];
            Object newCalDimId = updateParam[1];
            Object newCalAccType = updateParam[2];
            Object newBaseUnit = updateParam[3];

            // 同一bal可能对应bal_sp中多条数据，记录已更新的bal，避免重复更新
            boolean isAcctDiff = !balAcctType.equals(newCalAccType);
            boolean isCalRangeDiff = !balCalRangeId.equals(newCalRangeId);
            boolean isCalDimDiff = !balDimId.equals(newCalDimId);
            // A base-unit difference counts only when base-unit updating is on, but the new unit
            // is written in every case, and without that flag it equals the bill's existing unit.
            boolean isBaseUnitDiff = isUpdateBaseUnit() && !balBaseUnitId.equals(newBaseUnit);
            boolean isNeedUpdate = isAcctDiff || isCalRangeDiff || isCalDimDiff || isBaseUnitDiff;
            boolean notContains = !balIds.contains(balId);
            if(isNeedUpdate && notContains){
                balIds.add(balId);
                balUpdateParams.add(new Object[]{newCalRangeId,newCalDimId,newCalAccType,newBaseUnit,balId});
            }
        }
        return balUpdateParams;
    }

    /**
     * Returns one row per sub-entry, pairing the entry id with the sub-entry id, limited to this
     * batch's bills and entries.
     */
    private DataSet getBill4BalDs(Set<Long> tmpBillIds, Set<Long> entryIds){
        String entryName = getEntryName(entity)+".id";
        String subEntryName = getSubEntryNamePath(entity) +".id";
        StringBuilder selSb = new StringBuilder();
        selSb.append(entryName).append(" as entryid,");
        selSb.append(subEntryName).append(" as subentryid");
        QFilter billIdF = new QFilter("id", "in", tmpBillIds);
        billIdF.and(entryName,"in",entryIds);
        DataSet  billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entity, selSb.toString(), billIdF.toArray(), null);
        return billDs;
    }

    private String getSubEntryName(String entity) {
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty("costsubelement");
        IDataEntityType parentProp = prop.getParent();
        String name = parentProp.getName();
        return name;
    }

    private String getSubEntryNamePath(String entity) {
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty("costsubelement");
        IDataEntityType parentProp = prop.getParent();
        // Path of the sub-entry relative to its parent entry, so that .id can be appended to
        // select sub-entry ids.
        String entryFieldPatch = CommonUtils.getFieldPath(parentProp.getName(), parentProp.getParent());
        return entryFieldPatch;
    }

    /**
     * Balance detail rows are paired with balance rows by key column and period. An in-memory
     * inner join on sub-entry id then attaches the bill entry id, and sub-entries with no balance
     * row are dropped.
     */
    private DataSet getBalSpDs(Set<Long> tmpBillIds, DataSet billDs){
        // 获取业务单据费用项分录与bal 的对照关系
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select t2.fid as balid,t1.fbillid as fbillid,t1.fentryid as fdetailid,",new Object[0]);
        sqlBuilder.append("t2.faccounttype as faccounttype,t2.fcalrangeid as fcalrangeid,t2.fcaldimensionid as fcaldimensionid,t2.fbaseunitid balbaseunitid ",new Object[0]);
        sqlBuilder.append("from t_cal_bal_sp t1 join t_cal_bal t2 ",new Object[0]);
        sqlBuilder.append("on t1.fkeycol = t2.fkeycol and t1.fperiod = t2.fperiod where ",new Object[0]);
        sqlBuilder.appendIn("fbillid",tmpBillIds.toArray());
        DataSet balDs = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), sqlBuilder);
        DataSet balSpDs = billDs.join(balDs).on("subentryid", "fdetailid")
                .select(new String[]{"entryid"}, balDs.getRowMeta().getFieldNames())
                .finish();
        return balSpDs;
    }

    /**
     * All balance updates of a batch commit together in one new transaction.
     */
    private void saveBalInfo2Db(List<Object[]> balUpdateParams) {
        if (balUpdateParams.isEmpty()) {
            return;
        }
        // 更新sql
        try (TXHandle txHandle = TX.requiresNew()) {
            String sql = "update t_cal_bal set fcalrangeid = ?,fcaldimensionid = ?,faccounttype=?,fbaseunitid=? where fid = ? ";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, balUpdateParams);
        }
    }

    public void setIsUpdateBaseUnit(boolean isUpdateBaseUnit) {
        this.updateBaseUnit = isUpdateBaseUnit;
    }

    private boolean isUpdateBaseUnit() {
        return this.updateBaseUnit;
    }

}
