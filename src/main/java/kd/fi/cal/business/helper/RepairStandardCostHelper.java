/*
 * Computes standard cost differences for one cost account and period, and turns them into saved
 * and audited standard cost difference bills. getBalanceDataSet loads the standard-cost balance
 * rows, split by cost element, for materials whose standard cost took effect in the period. It
 * drops allocation groups whose quantity and cost both sum to zero. getMatCostInfoDataSet takes
 * that balance data set and builds a unit standard price per balance row and cost element.
 * createDiffBill joins priced rows with balances on the given dimension fields, computes
 * period-end standard cost minus rounded quantity times unit price, and packs non-zero differences
 * into bills. The multi-factory flag read in the constructor decides whether cost types are
 * narrowed by storage org.
 */
package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.function.FilterRepairByAllocDimValsFunction;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalStdcostdiffbillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 根据余额数据与物料标准成本计算标准成本差异，生成并审核标准成本变更差异单。
 */
public class RepairStandardCostHelper {

    private static final Log logger = LogFactory.getLog(RepairStandardCostHelper.class);

    /**
     * Values of these fields are copied onto each new bill entry. Joined together with the
     * extension fields, they also form the key that decides whether a row opens a new entry or
     * only adds a cost element detail to an entry already created.
     */
    private static final String[] ENTRY_FIELDS = { "material", "storageorgunit", "mversion",
            "assist", "lot", "warehouse", "location", "baseunit", "invtype", "invstatus",
            "ownertype", "owner", "project", "tracknumber", "configuredcode" };

    /**
     * Fixed per instance from the calorg passed to the constructor. When true, getCostTypeIds only
     * keeps cost types whose cost-type/org row names a storage org, limited to the requested orgs
     * if any are given.
     */
    private boolean multifactoryaccountFlag = false;

    public RepairStandardCostHelper(Long calorgid) {
        multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
    }

    /**
     * 查询本期标准成本账户的余额数据（含成本要素明细），仅包含本期有标准成本生效的物料；
     * 无生效物料时返回null
     */
    public DataSet getBalanceDataSet(Long costaccountId,
                                              DynamicObject period, Set<Long> calrangeIds, Set<Long> materialIds, Set<Long> storageorgunitIds,
                                              Long calorgId, String calType, Set<String> allocDimKeyCols, String allDims) {
        //本期期初日期、期末日期
        Date enddate = period.getDate("enddate");
        // Serves as the lower bound of the material effect date in getEffectMatIds, unless calType
        // is "A".
        Date begindate = period.getDate("begindate");

        //查询成本账簿下有效的成本类型
        DataSet costTypeDataSet = getCostTypeDataSet(costaccountId, enddate, calorgId);

        //考虑多工厂，按库存组织获取成本类型
        Set<Long> costTypeIds = new HashSet<>(16);
        // The empty set is replaced by the cost types valid at period end. The multi-factory flag
        // decides whether storage orgs narrow them.
        costTypeIds = getCostTypeIds(costTypeDataSet, storageorgunitIds);
        //获取成本类型以及物料对应的有效物料
        Set<Long> effectMatIds = new HashSet<>(16);
        effectMatIds = getEffectMatIds(costTypeDataSet, storageorgunitIds,
                materialIds, begindate, enddate, costTypeIds, calType);

        // Null, not an empty DataSet, signals that no material's standard cost took effect in the
        // period, so callers must check for null before using the result.
        if (effectMatIds == null || effectMatIds.isEmpty()) {
            return null;
        }

        //期间编码：年度*100+期间号
        int periodNumber = period.getInt("periodyear") * 100
                + period.getInt("periodnumber");

        //构建过滤条件：成本账簿、期间、标准成本账户类型
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        // With periodNumber P, a balance row applies when its period is at most P and its
        // endperiod is greater than P. That is the row current at P. For example, a row with
        // period 1003 and endperiod 1006 is picked for P = 1005, but not for P = 1006.
        filter.and("endperiod", ">", periodNumber);
        filter.and("period", "<=", periodNumber);
        filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());

        // Each optional filter is added only for a non-empty set; a null or empty set means no
        // restriction on that column.
        if (calrangeIds != null && calrangeIds.size() > 0) {
            filter.and("calrange", "in", calrangeIds);
        }
        //构建过滤条件
        if (effectMatIds != null && effectMatIds.size() > 0) {
            filter.and("material", "in", effectMatIds);
        }
        if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
            filter.and("storageorgunit", "in", storageorgunitIds);
        }

        // The entity name is only used by the old-model query below; the new model reads through
        // BalanceUncompressHelper.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

        //余额查询字段：核算维度字段，新模型另取成本要素、期末数量、期末标准成本
        Set<String> balanceFields = getBalanceFields();
        // The new model holds quantity and standard cost per cost element on the balance itself.
        // They are aliased to the old detail-table names so that all later steps see the same
        // column names in both models.
        if (CalBalanceModelHelper.isNewBalance()) {
            balanceFields.add("costelement");
            balanceFields.add("costsubelement");
            balanceFields.add("baseqty_bal as periodendqty");
            balanceFields.add("standardcost_bal as periodendstandardcost");
        }
        // A constant zero unitstandardcost column; this data set carries no real unit price.
        balanceFields.add("0 as unitstandardcost");
        String selectFields = String.join(",", balanceFields);
        DataSet balanceDS = null;
        if (CalBalanceModelHelper.isNewBalance()){
            Set<String> otherDims = CalBalanceModelHelper.getAllDimField();
            otherDims.add("id");
            otherDims.add("calorg");
            otherDims.add("caldimension");
            otherDims.add("baseunit");
            otherDims.add("costelement");
            otherDims.add("costsubelement");
            // The new model reads uncompressed balance detail with the extra dimension, org and
            // cost element columns, then narrows it to the same selectFields used by the old
            // model.
            balanceDS = BalanceUncompressHelper.getBalancDataSetDetail(false, true, otherDims, Collections.singletonList(filter)).select(selectFields);
        }else{
            balanceDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity, selectFields, filter.toArray(), null);
        }
        // Iterating a DataSet consumes it, so ids are read from a copy and balanceDS stays usable
        // for the joins below.
        DataSet copyDS = balanceDS.copy();
        Set<Long> balIds = new HashSet<>(16);
        for (Row row : copyDS) {
            // Ids are only needed by the old model, to fetch cal_balance_detail rows.
            balIds.add(row.getLong("id"));
        }

        //查询包含物料版本的核算维度
        QFilter calDimensionFilter = new QFilter("caldimension", "like", "%mversion%");
        // Calculation dimensions whose definition contains mversion. In the left join below,
        // balances on other dimensions get a null caldimid, which later forces mversiontmp to 0.
        DataSet calDimensionDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_caldimension", "id as caldimid",
                calDimensionFilter.toArray(), null);

        //查询辅助属性影响价格的物料
        QFilter matFilter = new QFilter("id", "in", effectMatIds);
        matFilter.and("auxptyentry.isaffectprice", "=", true);
        // Effective materials with an auxiliary property entry that affects price. Materials not
        // found here get a null matid, and assisttmp becomes 0.
        DataSet matDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id as matid", matFilter.toArray(), null);

        //余额关联核算维度
        DataSet dataSet = balanceDS.join(calDimensionDS, JoinType.LEFT).on("caldimension", "caldimid")
                .select(balanceDS.getRowMeta().getFieldNames(), new String[]{"caldimid"}).finish();

        //旧模型需关联cal_balance_detail取成本明细
        if (!CalBalanceModelHelper.isNewBalance()){
            //查cal_balance_detail表数据(成本明细)
            QFilter detailFilter = new QFilter("balid", "in", balIds);
            DataSet detailDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_balance_detail", "balid,costelement,costsubelement,periodendqty,periodendstandardcost",
                    detailFilter.toArray(), null);
            //cal_balance表和cal_balance_detail表合并
            DataSet balDetailDS = balanceDS.join(detailDS, JoinType.INNER).on("id", "balid")
                    .select(balanceFields.toArray(new String[0]),
                            new String[]{"costsubelement", "costelement", "periodendqty", "periodendstandardcost"}).finish();
            //合并的这张表与核算维度合并
            dataSet = balDetailDS.join(calDimensionDS, JoinType.LEFT).on("caldimension", "caldimid")
                    .select(balDetailDS.getRowMeta().getFieldNames(), new String[]{"caldimid"}).finish();
        }

        //按差异分摊维度汇总，剔除期末数量与期末标准成本均为0的数据
        Object diffalloccols = ParamsHelper.getAppParam(calorgId, "diffalloccols");
        // Grouping keys are always calorg and material, plus any comma-separated names in the
        // diffalloccols app parameter. Blank parts are skipped, and names already present collapse
        // in the set.
        Set<String> diffalloccolSet = new HashSet<>(4);
        diffalloccolSet.add("calorg");
        diffalloccolSet.add("material");
        if (diffalloccols != null && StringUtils.isNotEmpty(diffalloccols.toString())) {
            for (String diffalloccol : diffalloccols.toString().split(",")) {
                if (StringUtils.isNotEmpty(diffalloccol)) {
                    diffalloccolSet.add(diffalloccol);
                }
            }
        }
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Sums quantity and cost per allocation group. Example: one group has rows with qty 5 and
        // -5 and cost 0 and 0, so it sums to 0 and 0. It survives the where, matches in the left
        // join, gets zerolineqty 0 and is removed by "zerolineqty is null". A group summing to qty
        // 5, cost 10 is filtered out here, so its rows get a null zerolineqty and are kept.
        DataSet dataSetCopy = dataSet.copy().groupBy(diffalloccolSet.toArray(new String[0]))
                .sum("periodendqty", "zerolineqty")
                .sum("periodendstandardcost", "zerolinecost")
                .finish();

        dataSetCopy = dataSetCopy.where("zerolineqty=0 and zerolinecost=0");
        JoinDataSet joinDataSet = dataSet.join(dataSetCopy, JoinType.LEFT);
        for (String diffalloccol : diffalloccolSet) {
            joinDataSet.on(diffalloccol, diffalloccol);
        }

        dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{"zerolineqty"})
                .finish().where("zerolineqty is null");
        // Restores the column list from before the zero-group join, dropping zerolineqty.
        dataSet = dataSet.select(fieldNames);

        //关联辅助属性影响价格的物料；核算维度不含版本或物料辅助属性不影响价格时，版本、辅助属性取0
        dataSet = dataSet.join(matDS, JoinType.LEFT).on("material", "matid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"matid"}).finish();
        // mversiontmp keeps the version only when the calculation dimension includes mversion.
        // assisttmp keeps the auxiliary property only for materials whose auxiliary property
        // affects price. Otherwise each is a Long 0.
        dataSet = dataSet.addField(
                "case when caldimid = null then cast(0 as Long) else mversion end",
                "mversiontmp").addField(
                "case when matid = null then cast(0 as Long) else assist end",
                "assisttmp");

        // The allocation-dimension filter runs only when allDims is non-blank; otherwise every
        // remaining row is returned.
        if (!StringUtils.isEmpty(allDims)) {
            dataSet = dataSet.filter(new FilterRepairByAllocDimValsFunction(dataSet.getRowMeta(), allocDimKeyCols,
                    allDims));
        }
        return dataSet;
    }

    /**
     * 物料的标准成本构建；无生效物料时返回null
     */
    public DataSet getMatCostInfoDataSet(Long calorgId,
                                                  Set<Long> materialIds, DynamicObject period, Long costaccountId,
                                                  Set<Long> storageorgunitIds, String calType,
                                                  DataSet balanceDataSet, String newFieldGStr) {
        Date enddate = period.getDate("enddate");
        Date begindate = period.getDate("begindate");

        //考虑多工厂
        //获取成本类型以及库存组织的信息
        DataSet costTypeDataSet = getCostTypeDataSet(costaccountId, enddate, calorgId);
        // getCostTypeIds consumes costTypeDataSet while iterating, so a copy is made first and
        // passed to getEffectMatIds.
        DataSet costTypeDataSetCopy = costTypeDataSet.copy();
        Set<Long> costTypeIds = new HashSet<>(16);
        costTypeIds = getCostTypeIds(costTypeDataSet, storageorgunitIds);
        //获取成本类型以及物料对应的有效物料
        Set<Long> effectMatIds = new HashSet<>(16);
        effectMatIds = getEffectMatIds(costTypeDataSetCopy, storageorgunitIds,
                materialIds, begindate, enddate, costTypeIds, calType);

        // Same null contract as getBalanceDataSet: no effective material means null.
        if (effectMatIds == null || effectMatIds.isEmpty()) {
            return null;
        }
        //构造标准成本需要的参数
        Map<String, List<Map<String, Object>>> paramsMap = new HashMap<>(16);
        //获取核算维度字段
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        // The loop below consumes balanceDataSet, so a copy is kept for the final join that brings
        // back the dimension columns.
        DataSet balanceDataSetCopy = balanceDataSet.copy();
        for (Row row : balanceDataSet) {
            // Only rows of materials with an effective standard cost in the period produce a price
            // request.
            if (effectMatIds != null && effectMatIds.contains(row.getLong("material"))) {
                Map<String, Object> param = new HashMap<>(16);
                //获取核算组织+成本账簿
                Long calorg = row.getLong("calorg");
                Long costAccount = row.getLong("costaccount");
                Long storageorgunit = row.getLong("storageorgunit");
                // Requests are grouped per calc org and cost account, e.g. calorg 100 and
                // costaccount 200 give key "100_200".
                String paramKey = calorg + "_" + costAccount;
                //获取uniqueID、库存组织、日期、物料、核算维度
                param.put("uniqueID", row.getLong("id"));
                param.put("invorg", storageorgunit);
                param.put("date", enddate);
                param.put("material", row.getLong("material"));
                if (calDimensionSet != null && calDimensionSet.size() > 0) {
                    for (String calDimension : calDimensionSet) {
                        Object value = row.get(calDimension);
                        if (value != null) {
                            // Reference dimensions are passed by primary key, and a null dimension
                            // becomes 0L, so every request carries every calculation dimension
                            // field.
                            if (value instanceof DynamicObject) {
                                param.put(calDimension, ((DynamicObject) value).getPkValue());
                            } else {
                                param.put(calDimension, value);
                            }
                        } else {
                            //维度值为空时放0L
                            param.put(calDimension, 0L);
                        }
                    }
                }
                //按照paramKey分组
                List<Map<String, Object>> params = paramsMap.get(paramKey);
                // The first request for a key creates its list; later ones append to it.
                if (null == params || params.size() == 0) {
                    params = new ArrayList<>(16);
                    params.add(param);
                    paramsMap.put(paramKey, params);
                } else {
                    params.add(param);
                }
            }
        }
        //基于paramsMap参数计算标准成本
        DataSet matCostInfoDS = new StandardCostHelper()
                .getStandardCost(paramsMap, false);

        // Every cost element/subelement pair, with no filter.
        DataSet elementDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cad_elementdetail", "element,subelement",
                null, null);
        //构造明细数据：每个物料分录与全部成本要素组合
        DataSet dataSet = matCostInfoDS.copy()
                .groupBy(new String[]{"material", "costtype",
                        "element", "subelement", "entryid"})
                .finish().join(elementDS, JoinType.CROSS).select(new String[]{"material", "costtype", "entryid"},
                        new String[]{"element", "subelement"}).finish();

        //去重
        dataSet = dataSet.groupBy(new String[]{"material", "costtype",
                "element", "subelement", "entryid"}).finish();

        // The cross join above paired each material/costtype/entryid with every element pair. This
        // inner join keeps only pairs that appear in the standard cost result, taking the highest
        // standardprice per pair. costtype is not a join key.
        dataSet = dataSet.join(
                        matCostInfoDS.groupBy(new String[]{"material", "costtype",
                                "element", "subelement", "entryid"}).max("standardprice").finish(), JoinType.INNER)
                .on("material", "material")
                .on("element", "element")
                .on("subelement", "subelement")
                .on("entryid", "entryid")
                .select(new String[]{"material", "element",
                        "subelement", "costtype", "entryid"}, new String[]{"standardprice"}).finish();
        // A null standardprice becomes a unit standard cost of 0.
        dataSet = dataSet.select("entryid,material,costtype,element,subelement," +
                "case when standardprice = null then 0  else standardprice end as unitstandardcost");
        //关联余额数据，带出维度字段
        DataSet matCostInfoDataSet = dataSet
                .join(balanceDataSetCopy, JoinType.INNER)
                .on("entryid", "id")
                .select(new String[]{"unitstandardcost", "0 as periodendstandardcost", "0 as periodendqty", "element as costelement", "subelement as costsubelement", "entryid as id"}, newFieldGStr.split(",")).finish();
        // Each row carries the unit standard cost, zero period-end quantity and cost, and the
        // balance columns named in newFieldGStr. Every name in newFieldGStr must therefore exist
        // on the balance data set.
        return matCostInfoDataSet;
    }

    /**
     * Returns cost-type/org links of the cost account that are valid at enddate (effectdate ≤
     * enddate < invaliddate) and have bizstatus "1".
     */
    private DataSet getCostTypeDataSet(Long costaccountId, Date enddate, Long calorgId) {
        QFilter costtypeFilter = new QFilter("costaccount", "=", costaccountId);
        costtypeFilter.and("effectdate", "<=", enddate);
        costtypeFilter.and("invaliddate", ">", enddate);
        costtypeFilter.and("bizstatus", "=", "1");

        //查询成本类型与核算组织、库存组织的关系
        DataSet costTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costtypeorg", "costtype,calorg,storageorgunit",
                costtypeFilter.toArray(), null);
        return costTypeDataSet;
    }

    /**
     * 根据库存组织找到对应的成本类型
     */
    private Set<Long> getCostTypeIds(DataSet costTypeDataSet,
                                     Set<Long> storageorgunitIds) {
        Set<Long> costTypeIds = new HashSet<>(16);
        for (Row row : costTypeDataSet) {
            // Without multi-factory accounting, every valid cost type counts. With it, rows
            // without a storage org are skipped, and a null or empty storageorgunitIds accepts any
            // storage org.
            if (multifactoryaccountFlag) {
                Long storageorgunitId = row.getLong("storageorgunit");
                if (storageorgunitId != null) {
                    if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
                        if (storageorgunitIds.contains(storageorgunitId)) {
                            costTypeIds.add(row.getLong("costtype"));
                        }
                    } else {
                        costTypeIds.add(row.getLong("costtype"));
                    }
                }
            } else {
                costTypeIds.add(row.getLong("costtype"));
            }
        }
        return costTypeIds;
    }

    /**
     * 根据成本类型以及物料，查询期间内标准成本生效的物料；无结果时返回null
     */
    private Set<Long> getEffectMatIds(DataSet costTypeDataSet,
                                      Set<Long> storageorgunitIds, Set<Long> materialIds, Date begindate,
                                      Date enddate, Set<Long> costTypeIds, String calType) {
        //过滤条件：成本类型、生效日期不晚于期末日期
        QFilter matFilter = new QFilter("costtype", "in", costTypeIds);
        // Material cost info counts when its cost type is one of costTypeIds and it took effect no
        // later than period end.
        matFilter.and("effectdate", "<=", enddate);
        // A blank calType, or any value other than "A", requires an effect date on or after
        // begindate. "A" widens the window to everything after a fixed early cut-off, with that
        // bound exclusive.
        if (!StringUtils.isBlank(calType)) {
            //calType为A时，起始日期取2000-01-01
            if ("A".equals(calType)) {
                String strDate = "2000-01-01 00:00:00";
                SimpleDateFormat lsdStrFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    begindate = lsdStrFormat.parse(strDate);
                } catch (ParseException e) {
                    // Parsing a constant pattern; any ParseException is rethrown as KDBizException
                    // with its message.
                    throw new KDBizException(e.getMessage());
                }
                matFilter.and("effectdate", ">", begindate);
            } else {
                matFilter.and("effectdate", ">=", begindate);
            }
        } else {
            matFilter.and("effectdate", ">=", begindate);
        }

        // A null or empty materialIds set leaves all materials in scope.
        if (materialIds != null && !materialIds.isEmpty()) {
            matFilter.and("material", "in", materialIds);
        }

        //查询物料成本信息
        DataSet matCostInfomats = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_matcostinfo", "material.id as matId",
                matFilter.toArray(), null);

        Set<Long> effectMatIds = new HashSet<>(16);
        // Any non-null result holds 1L alongside the queried material ids.
        effectMatIds.add(1L); //预置占位物料ID
        // An empty query returns null even though 1L was already added.
        if (matCostInfomats.isEmpty()) {
            return null;
        } else {
            for (Row row : matCostInfomats) {
                effectMatIds.add(row.getLong("matId"));
            }
        }
        return effectMatIds;
    }

    /**
     * 生成标准成本变更差异
     *
     * @param balanceDS     余额数据
     * @param allDataSet    标准成本数据
     * @param calorgid      核算组织
     * @param costAccountId 成本账簿
     * @param bizdate       业务日期
     * @param newFieldGStr  关联维度字段，逗号分隔
     */
    public void createDiffBill(DataSet balanceDS, DataSet allDataSet,
                               Long calorgid, Object costAccountId,
                               Date bizdate, String newFieldGStr) {
        //按维度取最大期末数量
        balanceDS = balanceDS.groupBy(newFieldGStr.split(","))
                .max("periodendqty").finish();
        // Grouping by the join fields leaves one balance row per dimension key, carrying its
        // largest period-end quantity. This keeps the inner join from multiplying allDataSet rows.
        JoinDataSet joinAdjustSet = allDataSet.join(balanceDS, JoinType.INNER);
        // Joins on every field in newFieldGStr, each matched to the same-named column on both
        // sides.
        joinAdjustSet = joinOnSelectDims(joinAdjustSet, newFieldGStr.split(","));

        //字段拼接，剔除数量，做好金额的差异计算
        StringBuilder allFieldSb = new StringBuilder();

        //获取核算策略上的精度
        DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy", new QFilter("id", "=", costAccountId).toArray());
        Long calpolicyId = costaccountDy.getLong("calpolicy");
        DynamicObject calpolicyDy = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                "currency,currency.amtprecision", new QFilter("id", "=", calpolicyId).toArray());
        int amtprecision = 2;
        // The default of 2 is replaced by the currency's amount precision from the account's
        // calculation policy.
        amtprecision = calpolicyDy.getInt("currency.amtprecision");

        // allDataSet's own periodendqty is left out, so the quantity from the grouped balance
        // takes its place after the join.
        for (String fieldStr : allDataSet.getRowMeta().getFieldNames()) {
            if (!"periodendqty".equals(fieldStr)) {
                allFieldSb.append(fieldStr);
                allFieldSb.append(",");
            }
        }
        // Drops the trailing comma; this relies on allDataSet having at least one field besides
        // periodendqty.
        String allFieldStr = allFieldSb.substring(0, allFieldSb.length() - 1);
        allDataSet = joinAdjustSet.select(allFieldStr.split(","), new String[]{"periodendqty"})
                .finish();
        // Example: period-end standard cost 10.00, quantity 3, unit cost 3.333, precision 2 gives
        // 10.00 − round(9.999, 2) = 10.00 − 10.00 = 0, so the row is dropped. A null unit cost
        // makes the whole period-end standard cost the difference.
        allDataSet = allDataSet.select(
                String.join(",", allDataSet.getRowMeta().getFieldNames()) + ",case "
                        + "when unitstandardcost is null then periodendstandardcost "
                        + "else periodendstandardcost-round(periodendqty*unitstandardcost,"
                        + amtprecision + ") end as standardcostdiff")
                .where("standardcostdiff<>0");
        // Entry ids are drawn in advance so that cost element details can reference an entry
        // before the bill is saved.
        IDGenerator idGenerator = new IDGenerator("t_cal_stdcostdiffentry");
        List<DynamicObject> bills = new ArrayList<>(16);
        //当前的单据
        DynamicObject curBill = null;
        // Maps the concatenated entry key, not a balance id, to the entry id already assigned to
        // it.
        Map<String, Long> balId2EntryIdMap = new HashMap<>(16);
        List<CostAdjustDetailParams> detailParamsList = new ArrayList<>(16);
        Set<String> balanceFields = getBalanceFields();

        Long currency = calpolicyDy.getLong("currency");
        // 100000 entries per bill apply when the org has no configured maximum.
        int entryMaxSize = getEntryMaxSize(calorgid, 100000);

        Set<String> exFields = new HashSet<>(16);
        //获取要保存的扩展字段
        getExField(balanceFields, exFields);

        for (Row row : allDataSet) {
            Long costElementId = row.getLong("costelement");
            Long costSubElementId = row.getLong("costsubelement");
            // Rows with a null or zero cost element or subelement produce neither an entry nor a
            // detail.
            if (null != costElementId && null != costSubElementId
                    && Long.parseLong(String.valueOf(costElementId)) != 0
                    && Long.parseLong(String.valueOf(costSubElementId)) != 0) {

                // Field values are appended without separators, and nulls appear as "null". Rows
                // equal on all ENTRY_FIELDS and extension fields share one entry.
                StringBuilder keycol = new StringBuilder();
                for (String field : ENTRY_FIELDS) {
                    keycol.append(row.get(field));
                }
                // 扩展字段纳入到标识的拼接中
                for (String exField : exFields) {
                    keycol.append(row.get(exField));
                }
                String entryKey = keycol.toString();

                // The difference is rounded HALF_UP to the currency precision before the zero
                // check.
                BigDecimal adjustamt = row.getBigDecimal("standardcostdiff").setScale(
                        amtprecision, RoundingMode.HALF_UP);

                WriteLogHelper.writeInfoLog(logger,
                        "RepairStandardCostHelper createDiffBill entryKey=" + entryKey);
                // Skips rows whose difference rounds to zero.
                if (BigDecimal.ZERO.compareTo(adjustamt) == 0) {
                    continue;
                }

                WriteLogHelper.writeInfoLog(logger,
                        "RepairStandardCostHelper createDiffBill adjustamt=" + adjustamt);
                Long entryId = balId2EntryIdMap.get(entryKey);

                //已有分录
                if (entryId != null) {
                    // A key seen before only adds a cost element detail to its existing entry; no
                    // new row is created.
                    CostAdjustDetailParams param = new CostAdjustDetailParams();
                    param.setEntryid(entryId);
                    param.setCostElementId(row.getLong("costelement"));
                    param.setCostSubElementId(row.getLong("costsubelement"));
                    param.setAdjustAmt(adjustamt);
                    CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
                    detailParamsList.add(param);
                } else {
                    //新的分录
                    entryId = idGenerator.getId();
                    // The key is registered before the entry row exists, so later rows with the
                    // same key attach to this entry.
                    balId2EntryIdMap.put(entryKey, entryId);
                    // The first bill is created lazily, so nothing is saved when no row passes the
                    // filters.
                    if (curBill == null) {
                        curBill = createBillHead(calorgid, costAccountId, currency, bizdate);
                        bills.add(curBill);
                    }
                    DynamicObjectCollection entry = curBill.getDynamicObjectCollection("entryentity");
                    // When the current bill is full, later new keys go to a fresh bill. For
                    // example, with entryMaxSize 2 the third distinct key starts a second bill. A
                    // single detail list serves every bill, each detail pointing to its entry by
                    // id.
                    if (entry.size() >= entryMaxSize) {
                        curBill = createBillHead(calorgid, costAccountId, currency, bizdate);
                        bills.add(curBill);
                        entry = curBill.getDynamicObjectCollection("entryentity");
                    }
                    // Copies ENTRY_FIELDS and extension fields from the first row seen for this
                    // key.
                    createBillEntryRow(entry, entryId, row, exFields);
                    //记录成本要素调整明细
                    CostAdjustDetailParams param = new CostAdjustDetailParams();
                    param.setEntryid(entryId);
                    param.setCostElementId(row.getLong("costelement"));
                    param.setCostSubElementId(row.getLong("costsubelement"));
                    param.setAdjustAmt(adjustamt);
                    CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
                    detailParamsList.add(param);
                }
            }
        }
        // No bill means no non-zero difference, so there is nothing to save or audit.
        if (bills.isEmpty()) {
            return;
        }
        //保存并审核
        auditDiffBill(bills, detailParamsList);
    }

    /**
     * 保存并审核差异单，失败时抛出异常
     *
     * @param bills
     * @param detailParamsList
     */
    private void auditDiffBill(List<DynamicObject> bills, List<CostAdjustDetailParams> detailParamsList) {
        // Bills are saved first so their persisted ids can be audited; audit runs on exactly the
        // saved ids.
        DynamicObject[] infos = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Set<Long> billIds = new HashSet<>(infos.length);
        for (DynamicObject info : infos) {
            billIds.add(info.getLong("id"));
        }
        OperateOption op = OperateOption.create();
        // Cost element details travel to the audit as a JSON string in the operation variable
        // named "CostAdjustDetailParms", spelled as written here.
        String params = SerializationUtils.toJsonString(detailParamsList);
        op.setVariableValue("CostAdjustDetailParms", params);
        op.setVariableValue("ishasright", "true");
        op.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill",
                billIds.toArray(), op);
        //检查错误
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // The audit is only accepted when the result reports success and there are no error or
        // validation entries.
        if (result.isSuccess() && errors.isEmpty()) {
            return;
        }
        StringBuilder errorMsg = new StringBuilder();
        for (IOperateInfo error : errors) {
            // Each entry is cast to OperateInfo to read its message.
            OperateInfo operror = (OperateInfo) error;
            errorMsg.append(operror.getMessage());
        }
        // Error messages are joined without separators, followed by the result message, and raised
        // as one KDBizException.
        String msg = String.format(ResManager.loadKDString("标准成本变更差异单审核失败：%1$s", "RepairStandardCostHelper_0", "fi-cal-common", new Object[0]), errorMsg + result.getMessage());
        throw new KDBizException(msg);
    }

    /**
     * 组装单据头
     *
     * @param calorgid
     * @param costAccountId
     * @param currency
     * @param bizdate
     * @return
     */
    private DynamicObject createBillHead(Long calorgid, Object costAccountId,
                                         Long currency, Date bizdate) {
        // Every bill gets the same header: org, cost account, currency and bizdate as both
        // business and booking date, createtype "C1", biztype 'A', billstatus 'B', and the current
        // user and time as creator and modifier.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        //核算组织
        bill.set("calorg", calorgid);
        //成本账簿
        bill.set("costaccount", costAccountId);
        //创建类型
        bill.set("createtype", "C1");
        //本位币
        bill.set("currency", currency);
        //业务日期
        bill.set("bizdate", bizdate);
        //记账日期
        bill.set("bookdate", bizdate);
        //业务类型
        bill.set("biztype", 'A');
        //单据状态
        bill.set("billstatus", 'B');

        //设置创建人、修改人、创建日期、修改日期
        String userId = RequestContext.get().getUserId();
        Date date = TimeServiceHelper.now();
        bill.set("creator", userId);
        bill.set("createtime", date);
        bill.set("modifier", userId);
        bill.set("modifytime", date);

        //生成单据编号
        String billno = BillNoHelper.getBillNo("cal_stdcostdiffbill",
                bill, calorgid.toString());
        // The number is generated after the header fields are filled, because the bill itself is
        // passed to BillNoHelper.
        bill.set("billno", billno);
        bill.set("remark", ResManager.loadKDString("差异分摊生成补单场景下的标准成本差异",
                "RepairStandardCostHelper_1", "fi-cal-common", new Object[] {}));
        return bill;
    }

    /**
     * 组装分录
     *
     * @param entry
     * @param entryId
     * @param row
     * @param exFields 核算维度的拓展字段，需要动态创建
     */
    private void createBillEntryRow(DynamicObjectCollection entry, Long entryId, Row row, Set<String> exFields) {
        // Size is read before addNew, so seq is the 1-based position: a collection with 2 rows
        // gives the new row seq 3.
        int size = entry.size();
        DynamicObject entryRow = entry.addNew();
        for (String field : ENTRY_FIELDS) {
            entryRow.set(field, row.get(field));
        }
        entryRow.set("id", entryId);
        entryRow.set("seq", size + 1);

        // Extension fields are copied under the same names, so exFields must only hold fields that
        // exist on the bill entry.
        for (String exField : exFields) {
            entryRow.set(exField,row.get(exField));
        }

    }

    /**
     * 获取分录可插入的最大行数
     *
     * @param calorgId
     * @param entryMaxSize 未配置参数时的默认值
     * @return
     */
    private int getEntryMaxSize(Long calorgId, int entryMaxSize) {
        AppParam appParam = new AppParam("/KIUHEXROK3D", calorgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        // The value is read from the cache for the accounting org view. When present, it is cast
        // to Integer and overrides the default.
        Object maxNumberEntries = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
        if (maxNumberEntries != null) {
            entryMaxSize = (Integer) maxNumberEntries;
        }
        return entryMaxSize;
    }

    /**
     * 筛选出核算维度中，若在成本调整分录的扩展字段，则传出，后面保存到标准成本差异单
     *
     * @param balanceFields 核算维度的字段
     * @param exFields      核算维度的拓展字段
     */
    private void getExField(Set<String> balanceFields, Set<String> exFields) {
        // 获取成本调整分录的扩展字段
        Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
        // Keeps an extension field only if it is among the balance fields and
        // cal_costadjust_subentity defines it on an entry, not on the header.
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        for (String exField : exAllFields) {
            if (!balanceFields.contains(exField)) {
                continue;
            }
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            if (costadjustField != null && costadjustField.getParent() instanceof EntryType) {
                exFields.add(exField);
            }
        }
    }

    /**
     * 获取核算维度的字段
     * 新旧模型统一字段来源模块
     */
    private Set<String> getBalanceFields(){
        //获取通过核算维度获得的字段
        Set<String> balanceFields = CalBalanceModelHelper.getAllDimField();
        // Adds id, calorg, caldimension and baseunit to the dimension fields, so both balance
        // models and the entry key see the same columns.
        balanceFields.add("id");
        balanceFields.add("calorg");
        balanceFields.add("caldimension");
        balanceFields.add("baseunit");
        return balanceFields;
    }

    /**
     * Adds one same-name equality condition per field; with no fields, no condition is added.
     */
    private JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }
}
