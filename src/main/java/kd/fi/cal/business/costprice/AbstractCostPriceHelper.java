/*
 * Looks up cost prices for cost-record entries and writes the prices back. The constructor loads,
 * once per instance, the price library expressions, the cost price types, each cost account's
 * current period, which calculation ranges have content, and the extra dimension columns. For each
 * scheme row, prepareSrcDataSet fills the shared current* fields. Then getSrcDataSet builds a
 * source data set from cost records, balances or recent costs, and handlePriceDimension joins it
 * to destination rows. handleCostPriceResults reduces the matches into CostPriceResultInfo
 * objects, and updateCostRecordCost persists them. Because later methods read the current* fields,
 * prepareSrcDataSet must run for a scheme row before any of them.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * @Description 取价帮助类定义
 */
public class AbstractCostPriceHelper {

    /**
     * Shared by all instances; used for progress messages and for the errors logged before they
     * are rethrown.
     */
    private static Log log = LogFactory.getLog(AbstractCostPriceHelper.class);

    // 成本取价方案
    private static final long costPricePageId = 752057291171328000L;

    // 单价类别
    private static final long priceLibPageId = 747819409392815104L;

    // 维度扩展相关
    private StringBuilder cal_dim_ex = new StringBuilder();
    /**
     * Built as cal_dim_ex plus the balance dimension fields that are neither base dimensions,
     * configured dimensions nor cost element fields. Every segment starts with a comma, so the
     * string can be appended directly to a select list.
     */
    private StringBuilder cal_balance_ex = new StringBuilder();
    /**
     * Same extra dimensions as cal_dim_ex, but a field that lives on an entry of the cost record
     * subentity is written as "entryname.field as field". Downstream joins then see the bare field
     * name.
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();
    /**
     * Same qualification rule as the cost record string, resolved against the cost adjust bill
     * metadata and used by the "costadjustbilldest" select list.
     */
    private StringBuilder cal_costadjustbill_ex = new StringBuilder();

    // 单价类别
    protected Map<String, DynamicObject> priceLibMap = new HashMap<>(32);
    // 成本取价方案
    protected Map<String, DynamicObject> costPriceTypeMap = new HashMap<>(16);

    // 成本账簿当前期间信息
    private Map<Long, Long> costAccountPeriodIdMap = new HashMap<>(16);
    /**
     * Keyed by cost account id. The end date bounds the default source date range in
     * getBeforePeriodFilters.
     */
    private Map<Long, Date> costAccountPeriodEndDateMap = new HashMap<>(16);
    private Map<Long, Date> costAccountPeriodBeginDateMap = new HashMap<>(16);
    private Map<Long, Long> costAccountPeriodTypeMap = new HashMap<>(16);
    /**
     * Holds periodyear*100+periodnumber, so a year Y with period 3 becomes Y*100+3. The balance
     * filters compare the "period" and "endperiod" columns against this integer.
     */
    private Map<Long, Integer> costAccountPeriodIntMap = new HashMap<>(16);

    // 当前期间之前的期间缓存
    private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);

    // 计算范围对象缓存
    // 有业务内容的计算范围
    private String notEmptyCalRangeFilterStr = "1 = 1";
    // 没有业务内容的计算范围
    private String emptyCalRangeFilterStr = "1 = 1";
    // 取价来源实体编码
    private String currentEntityTypeNum = null;
    // 是否明细算法
    private boolean currentIsDetail = false;
    // 取价子成本要素
    private Map<Long, Set<Long>> currentSubElementsMap = new HashMap<>();
    // 必须要获取的字段
    protected String currentSrcVarsStr = null;
    // 取价目的成本价，需要判空
    private Set<String> currentDestVars = new HashSet<>(16);
    // 现在需要取的栏位--别名
    private String currentSrcExt2DestVarStr = null;
    // 当前取价方式
    private DynamicObject currentCostPriceType = null;
    // 调用取价插件
    protected String costPricePlugin = null;
    /**
     * Display name of the scheme row. It is copied into every result as the source price name and
     * is added to log messages.
     */
    private String currentCostPriceTypeName = null;

    /**
     * The four parameters are unit cost, actual cost, entry id and sub element id, in that order.
     * Every Object[] passed to executeBatch with this statement must follow that order.
     */
    private static final String detailUpdateSql = "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid = ?";

    /**
     * Sub element id written by updateCostEntry to the detail table when a non-detail price
     * changes an entry's totals.
     */
    private Long costSubElementId = CostElementHelper.getDefalutMaterialId();
    /**
     * Entry columns loaded by updateCostEntry. They include every unit/amount pair that its
     * recalculation reads or writes.
     */
    private static final String entryUpdateSelectFields = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";
    /**
     * Splits a price expression on + - * / ( ) to leave the operand names. For example,
     * "actualcost/baseqty" gives "actualcost" and "baseqty". A leading "(" yields an empty first
     * token, which callers skip.
     */
    private static final String splitReg = "[\\+\\-\\*\\/\\(\\)]";
    // 精确替换目标字段
    private String replaceReg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";

    /**
     * Chooses between the uncompressed balance path through BalanceUncompressHelper and direct
     * queries on the balance entities.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Runs several queries, so building an instance is not cheap. All caches filled here are read
     * by the protected methods and are never refreshed afterwards.
     */
    public AbstractCostPriceHelper() {
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        // Divide basis and dimension settings are joined and split on commas. The result may hold
        // empty strings, which never match the base list and so are appended as empty columns.
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
        List<String> calRealDimList = Arrays.asList(calRealDims);

        // Metadata is needed to tell whether an extra dimension sits on the header or on an entry,
        // because that decides the column path written into the select lists.
        MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
        // Base dimensions are always selected explicitly by selectFields. Only dimensions outside
        // this list are collected as extras.
        List<String> calDimList = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));
        // 收集基础维度之外的核算维度字段
        for (String dim : calRealDims) {
            // A dimension present in both lists is skipped, so it is never selected twice.
            if (!calDimList.contains(dim)) {
                cal_dim_ex.append(",");
                cal_dim_ex.append(dim);
                // findProperty returns null when the entity has no such field. The bare name is
                // then appended as if it were a header field.
                IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);

                if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
                    cal_costrecord_ex.append(",");
                    cal_costrecord_ex.append(costRecordEntity.getParent().getName());
                    cal_costrecord_ex.append(".");
                    cal_costrecord_ex.append(dim);
                    cal_costrecord_ex.append(" as ");
                    cal_costrecord_ex.append(dim);
                } else {
                    cal_costrecord_ex.append(",");
                    cal_costrecord_ex.append(dim);
                }

                // The cost adjust bill is checked separately because the same dimension can sit at
                // a different level in that entity.
                IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
                if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
                    cal_costadjustbill_ex.append(",");
                    cal_costadjustbill_ex.append(costAdjustEntity.getParent().getName());
                    cal_costadjustbill_ex.append(".");
                    cal_costadjustbill_ex.append(dim);
                    cal_costadjustbill_ex.append(" as ");
                    cal_costadjustbill_ex.append(dim);
                } else {
                    cal_costadjustbill_ex.append(",");
                    cal_costadjustbill_ex.append(dim);
                }
            }
        }

        // The balance parser may report more fields than the configured dimensions. The extra ones
        // are added only to the balance select list.
        Set<String> dimFields = new BalanceDimFieldParser().getDimFields();
        // Copying cal_dim_ex first keeps the balance list a superset of the plain extra dimension
        // list.
        cal_balance_ex.append(cal_dim_ex.toString());
        for (String dimField : dimFields) {
            // Cost element and sub element are left out because balance queries add costsubelement
            // explicitly. Fields already handled above are left out as well.
            if (!"costelement".equals(dimField) && !"costsubelement".equals(dimField) && !calRealDimList.contains(dimField) && !calDimList.contains(dimField)) {
                cal_balance_ex.append(",");
                cal_balance_ex.append(dimField);
            }
        }

        // 取价表达式、可以获取的栏位
        QFilter priceLibFilter = new QFilter("id", "=", priceLibPageId);
        // Loads the entries of one fixed price library record. Each row carries a price number,
        // whether it is a detail price, its sub element and its expression.
        DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib", "entry.id,entry.pricenum,entry.pricename,entry.isdetail,entry.costsubelement,entry.priceexp_tag", priceLibFilter.toArray());
        for (DynamicObject dynamicObject : priceLibs) {
            // Keyed by price number, so a later row with the same number replaces an earlier one.
            priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        // 成本取价类别，获取可以取价的基本范围
        QFilter costPriceFilter = new QFilter("id", "=", costPricePageId);
        // Each cost price type row supplies the source entity, an optional JSON bill filter, an
        // optional plugin class name, the number of earlier periods and the type letter.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin.plugin,entry.beforeperiod, entry.type", costPriceFilter.toArray());
        for (DynamicObject dynamicObject : costPrices) {
            costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        // 当前期间
        // 根据成本核算组织获取起始日期和结束日期
        QFilter costAccountPeriodFilter = new QFilter("entry.isenabled", "=", true);
        // Cost accounts whose current period is zero or null are left out. Such accounts have no
        // entries in the period maps, which later makes their balance filters match nothing.
        costAccountPeriodFilter.and("entry.currentperiod", "!=", 0L);
        costAccountPeriodFilter.and("entry.currentperiod", "is not null", null);
        // The current period's dates, type, year and number are fetched in one query. This avoids
        // loading bd_period per account.
        DynamicObjectCollection costAccountPeriods = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount,entry.currentperiod,entry.currentperiod.enddate,entry.currentperiod.begindate,entry.currentperiod.periodtype,entry.currentperiod.periodyear,entry.currentperiod.periodnumber", costAccountPeriodFilter.toArray());
        for (DynamicObject dynamicObject : costAccountPeriods) {
            Long costAccountId = dynamicObject.getLong("entry.costaccount");
            Long peridId = dynamicObject.getLong("entry.currentperiod");
            Date periodEndDate = dynamicObject.getDate("entry.currentperiod.enddate");
            Date periodBeginDate = dynamicObject.getDate("entry.currentperiod.begindate");
            Long periodType = dynamicObject.getLong("entry.currentperiod.periodtype");
            // For example, periodyear Y and periodnumber 11 give Y*100+11, which compares
            // correctly with Y*100+2 and with (Y+1)*100+1.
            int curPeriodInt = dynamicObject.getInt("entry.currentperiod.periodyear") * 100
                    + dynamicObject.getInt("entry.currentperiod.periodnumber");
            // If two enabled rows name the same cost account, the one read last wins in all five
            // maps.
            costAccountPeriodIdMap.put(costAccountId, peridId);
            costAccountPeriodEndDateMap.put(costAccountId, periodEndDate);
            costAccountPeriodBeginDateMap.put(costAccountId, periodBeginDate);
            costAccountPeriodTypeMap.put(costAccountId, periodType);
            costAccountPeriodIntMap.put(costAccountId, curPeriodInt);
        }

        // 获取范围 -- 决定核算计算范围是否需要取在核算维度中
        QFilter calRangeFilter = new QFilter("status", "=", "C");
        calRangeFilter.and("enable", "=", "1");
        // Only calculation ranges with status C and enable 1 are considered. Ranges outside that
        // set are not put in the non-empty id set below, so their rows are routed with the empty
        // ranges.
        Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", calRangeFilter.toArray());

        Set<Long> notEmptyCalRangeIds = new HashSet<>(16);
        // Zero is seeded so that rows carrying calrange 0 fall into the non-empty partition,
        // together with rows whose calrange is null.
        notEmptyCalRangeIds.add(0L);
        for (DynamicObject info : calrangeMap.values()) {
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // A range counts as having content only if its entry collection has at least one row.
            if (entry != null && entry.size() > 0) {
                // 有业务内容
                notEmptyCalRangeIds.add(info.getLong("id"));
            }
        }
        // The two filter strings are complementary partitions. The first matches ids in the set or
        // null, the second matches ids outside the set. splitByFilter uses them in this order, so
        // index 0 is the non-empty group and index 1 the empty group.
        notEmptyCalRangeFilterStr = new QFilter("calrange", "in", notEmptyCalRangeIds).or(QFilter.of("calrange is null")).toString();
        // Null calrange is covered only by the first filter, so a null row is never placed in the
        // empty group.
        emptyCalRangeFilterStr = new QFilter("calrange", "not in", notEmptyCalRangeIds).toString();

        // 取价子成本要素
        currentSubElementsMap = CostPriceSubelementHelper.getSubelementMapByScheme();
    }

    /**
     * 根据取价设置，构建单价来源数据集，例如核算单据（包括入库单和出库单）、余额、最近成本价
     * @param schemeRow 取价方案行实体
     */
    protected void prepareSrcDataSet(DynamicObject schemeRow) {

        // The scheme row's costprice number must exist in costPriceTypeMap, because the next lines
        // dereference the looked-up row.
        String costPriceNum = schemeRow.getString("costprice");
        currentCostPriceType = costPriceTypeMap.get(costPriceNum);
        // The entity number is used both as the source query target and as the key for choosing
        // filters and select lists.
        currentEntityTypeNum = currentCostPriceType.getString("entry.entityobject.number");

        // 如果设置取价插件，则不处理源单目标单部分
        costPricePlugin = currentCostPriceType.getString("entry.priceplugin.plugin");
        // With a plugin, prices come from handleCostPricePlugin. Expression fields are not
        // rebuilt, and only the display name is refreshed before returning.
        if (StringUtils.isNotEmpty(costPricePlugin)) {
            currentCostPriceTypeName = schemeRow.getString("pricedisplay");
            return;
        }

        // 核算单据取价使用子实体
        if ("cal_costrecord".equals(currentEntityTypeNum)) {
            // Cost records are queried through their subentity, so metadata lookups, filters and
            // selectFields use the subentity key from here on.
            currentEntityTypeNum = "cal_costrecord_subentity";
        }

        // 来源单价与目的单价按顺序一一对应
        String srcPrices = schemeRow.getString("srcprice");
        String destPrices = schemeRow.getString("destprice");
        // Source and destination numbers are paired by position. Destination i receives the value
        // of source expression i, so destprice needs at least as many numbers as srcprice.
        List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrices.split(",")));
        // List.remove(Object) drops only the first empty string. For ",a,b" the split gives "",
        // "a", "b", and the list becomes "a", "b". Trailing empties are already discarded by
        // String.split.
        srcNumbers.remove("");
        List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrices.split(",")));
        destNumbers.remove("");

        // 以第一个来源单价判断是否明细算法
        DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
        // currentIsDetail must be set before getSrcVars runs, because getSrcVars decides from it
        // whether to add the "entry." prefix.
        currentIsDetail = prices.getBoolean("entry.isdetail");
        // 明细算法
        if (currentIsDetail) {
            // In detail mode only the first source/destination pair is used. Any further numbers
            // in the row are ignored.
            DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(0));
            DynamicObject destPrice = priceLibMap.get(destNumbers.get(0));
            String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
            String destPriceExp = destPrice.getString("entry.priceexp_tag");
            // In detail mode getSrcVars leaves operand names bare, because detail sources select
            // sub element columns under plain aliases such as unitactualcost.
            currentSrcVarsStr = String.join(",",getSrcVars(srcPriceExp));
            // The expression is used as written, without getRealExp. handleCostPriceResults later
            // reads a column named unitactualcost in detail mode, so the destination expression
            // must produce that alias.
            currentSrcExt2DestVarStr = srcPriceExp + " as " + destPriceExp;
        } else {
            int size = srcNumbers.size();
            // Cleared so that destinations from a previous scheme row do not leak into the
            // non-detail reading loop of handleCostPriceResults.
            currentDestVars.clear();
            Set<String> srcVarSet = new HashSet<>(16);
            StringBuilder srcExp2DestStrBuilder = new StringBuilder();

            // Builds a select list such as "entry.actualcost/entry.baseqty as
            // unitmaterialcost,..." together with the deduplicated set of columns those
            // expressions need.
            for (int i = 0; i < size; i++) {
                DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(i));
                DynamicObject destPrice = priceLibMap.get(destNumbers.get(i));
                String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
                // Trimmed because the destination name serves as a column alias, a map key and a
                // cost record property name.
                String destPriceVar = destPrice.getString("entry.priceexp_tag").trim();
                srcVarSet.addAll(getSrcVars(srcPriceExp));
                currentDestVars.add(destPriceVar);
                // getRealExp reads currentEntityTypeNum, so the entity mapping done above must
                // come first.
                srcExp2DestStrBuilder.append(getRealExp(srcPriceExp));
                srcExp2DestStrBuilder.append(" as ");
                srcExp2DestStrBuilder.append(destPriceVar);
                srcExp2DestStrBuilder.append(",");
            }
            currentSrcVarsStr = String.join(",",srcVarSet);
            // Removes the trailing comma appended after the last pair. The loop requires at least
            // one source number, since a prior get(0) would already have failed otherwise.
            currentSrcExt2DestVarStr = srcExp2DestStrBuilder.substring(0, srcExp2DestStrBuilder.length() - 1);
        }

        // Set after both branches so results from this scheme row are labelled with its display
        // text.
        currentCostPriceTypeName = schemeRow.getString("pricedisplay");
    }

    /**
     * 执行成本取价方案-引用取价插件
     * @param needCostPriceEntryIds    需要取价的分录ids
     * @param costRecordIds            核算记录ids
     * @param currentSchemePriceInfoMap  取价信息汇总
     */
    protected void handleCostPricePlugin(Set<Long> needCostPriceEntryIds, Long[] costRecordIds, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap) {
        // 调用取价接口
        IBizPlugin plugin = getProcessByName(costPricePlugin);

        // The plugin receives the entry ids that still need a price and all cost record ids. Its
        // return value is cast unchecked to a map from entry id to price.
        Map<String, Object> tMap = new HashMap<>(4);
        // 需要获取价格的核算记录ids
        tMap.put("entryIds", needCostPriceEntryIds);
        // 核算记录Ids
        tMap.put("costRecordIds", costRecordIds);

        log.info("取价插件开始共" + needCostPriceEntryIds.size() + "条分录");
        // 调用取价插件获取所需取价的分录价格

        // key,entryid  结果集合：分录ID:价格
        @SuppressWarnings("unchecked")
        Map<Long, BigDecimal> entryid2PriceMap = (Map<Long, BigDecimal>) plugin.doPlugin(tMap, null);
        // A null return from the plugin would fail on the entrySet call below, so a plugin is
        // expected to return at least an empty map.
        log.info("取价插件取值为" + entryid2PriceMap);

        // Each returned entry replaces whatever result the map already held for that id. The
        // result is marked successful and detailed, and its one price is stored under a single
        // fixed sub element id.
        for (Map.Entry<Long, BigDecimal> entryid2Price : entryid2PriceMap.entrySet()) {
            Long entryId = entryid2Price.getKey();
            BigDecimal price = entryid2Price.getValue();
            CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
            // The result is put before it is filled. This is harmless because the same object is
            // mutated in place.
            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);

            costPriceResultInfo.setSuccess(true);
            costPriceResultInfo.setDetail(true);
            costPriceResultInfo.setEntryId(entryId);
            costPriceResultInfo.setSrcSchemeNum(costPricePlugin);
            costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
            // 默认材料
            costPriceResultInfo.putCostSubElementUnitcostMap(773175233367685120L, price);
        }
    }

    /**
     * 获取取价插件
     */
    public static IBizPlugin getProcessByName(String className) {
        // Loads the class by name and calls its no-argument constructor. The class must implement
        // IBizPlugin, otherwise the cast fails when the instance is returned.
        try {
            @SuppressWarnings("unchecked")
            Class<IBizPlugin> process = (Class<IBizPlugin>) Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            // Each reflective failure is turned into a business exception carrying only the
            // original message.
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * priceDimension "A" matches source to destination on cost account and material only. "B" also
     * requires the divide basis fields. Any other value also requires the dimension fields, trying
     * every pair of divide basis and dimension string.
     */
    protected void handlePriceDimension(String priceDimension, DataSet destCostRecordDS, DataSet srcDataSet, Set<String> divideBasisStrSet, Set<String> dimensionStrSet, String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        // Only the "A" branch assigns this variable. The finally block closes it there, while
        // handleCostPriceResults closes what it derives in every branch.
        DataSet dataSet = null;
        try {
            // 不分核算维度取价
            if ("A".equals(priceDimension)) {
                // 相同成本账簿和物料即可，核算维度不作要求
                dataSet = destCostRecordDS
                        .join(srcDataSet, JoinType.INNER).on("costaccount", "costaccount").on("material", "material")
                        .select(new String[] { "entryid","bookdate destbookdate" },
                                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement," + currentSrcVarsStr).split(","))
                        .finish();
                // The join keeps destination entryid and bookdate (aliased destbookdate), plus the
                // source columns that the price expressions need.
                handleCostPriceResults(dataSet, costPriceType, currentSchemePriceInfoMap,schemeNum);
            } else {
                // 按计算范围是否有业务内容拆分来源
                DataSet[] srcDSArr = srcDataSet.splitByFilter(new String[] { notEmptyCalRangeFilterStr, emptyCalRangeFilterStr }, false);

                // These three lists are filled in parallel. Position i of destFilters matches
                // position i of the divide basis and dimension lists, and of the data sets
                // returned by splitByFilter.
                List<String> destFilters = new ArrayList<>(16);
                List<String> divideBasisStrSetList = new ArrayList<>(16);
                List<String> dimensionStrSetList = new ArrayList<>(16);
                List<DataSet> resDataSets = new ArrayList<>(16);
                // With two divide bases and three dimension strings, mode "B" produces two
                // destination filters and the other mode produces six.
                for (String divideBasis : divideBasisStrSet) {
                    QFilter divideBasisFilter = new QFilter("dividebasis", "=", divideBasis);
                    // A null dimension entry tells getDimJoinDataSet to add no dimension columns
                    // to the match.
                    if ("B".equals(priceDimension)) {
                        destFilters.add(divideBasisFilter.toString());
                        divideBasisStrSetList.add(divideBasis);
                        dimensionStrSetList.add(null);
                    } else {
                        // Each destination row is routed to the filter whose dividebasis and
                        // caldimension values equal its own settings.
                        for (String dimension : dimensionStrSet) {
                            QFilter dimensionFilter = new QFilter("caldimension", "=", dimension);
                            destFilters.add(dimensionFilter.and(divideBasisFilter).toString());
                            divideBasisStrSetList.add(divideBasis);
                            dimensionStrSetList.add(dimension);
                        }
                    }
                }
                //分核算维度切分
                DataSet[] destDataSets = destCostRecordDS.splitByFilter(destFilters.toArray(new String[0]), false);
                // Relies on splitByFilter returning one data set per filter in filter order, so
                // the lists built above line up with the slices.
                for (int i = 0; i < destDataSets.length; i++) {
                    DataSet destDataSet = destDataSets[i];
                    String divideBasis = divideBasisStrSetList.get(i);
                    String dimension = dimensionStrSetList.get(i);
                    // The same pair of source partitions is joined to every destination slice.
                    DataSet tempDataSet = getDimJoinDataSet(srcDSArr, destDataSet, divideBasis, dimension);
                    resDataSets.add(tempDataSet);
                }
                //逐个处理取价结果
                for (DataSet resDataSet : resDataSets) {
                    // Results for all slices go into one map. A destination entry lands in only
                    // one slice, so its values come from the join for its own divide basis and
                    // dimension settings.
                    handleCostPriceResults(resDataSet, costPriceType, currentSchemePriceInfoMap,schemeNum);
                }
            }
        } finally {
            // Closes only the "A" join result. The split slices are consumed by
            // handleCostPriceResults.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 关联核算维度取价
     */
    private DataSet getDimJoinDataSet(DataSet[] srcDSArr, DataSet destDataSet, String divideBasis, String dimension) {
        // The destination slice is split again with the same complementary calculation range
        // filters as the source, so non-empty ranges pair with non-empty ranges and empty with
        // empty.
        DataSet[] destDSArr = destDataSet.splitByFilter(new String[] { notEmptyCalRangeFilterStr, emptyCalRangeFilterStr }, false);
        // Non-empty ranges are matched on cost account and material in the join. Calculation range
        // and dimensions are compared afterwards in the where filter, so that an unset destination
        // value can match any source value.
        JoinDataSet joinDataSet0 = destDSArr[0].join(srcDSArr[0], JoinType.INNER).on("costaccount", "costaccount").on("material", "material");
        // For non-empty ranges the calculation range itself is always part of the match, in
        // addition to the dimension fields.
        Set<String> dimSet0 = new HashSet<>(16);
        dimSet0.add("calrange");
        // The dimension string is a comma list of field names. Empty tokens are skipped so they do
        // not create empty aliases.
        if (StringUtils.isNotEmpty(dimension)) {
            String[] fields = dimension.split(",");
            for (String field : fields) {
                if (StringUtils.isNotEmpty(field)) {
                    dimSet0.add(field);
                }
            }
        }
        // Each dimension is selected twice, once from each side, as "dim srcdim" and "dim
        // destdim". The later filter can then compare the two values.
        Set<String> srcDimSet0 = getSrcDestDimSet(dimSet0, "src");
        Set<String> destDimSet0 = getSrcDestDimSet(dimSet0, "dest");
        // 有业务内容的计算范围：按计算范围及核算维度匹配
        DataSet dataSet0 = joinDataSet0.select(("entryid,bookdate destbookdate," + String.join(",", destDimSet0)).split(","),
                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement,"
                        + String.join(",", srcDimSet0) + "," + currentSrcVarsStr).split(","))
                .finish();
        // Keeps join rows whose destination dimension equals the source value or is unset, then
        // cuts the columns down to the common output shape.
        dataSet0 = getFiterNullOrEqualsDataSet(dataSet0, dimSet0);

        // 没有业务内容的计算范围：按划分依据及核算维度匹配
        JoinDataSet joinDataSet1 = destDSArr[1].join(srcDSArr[1], JoinType.INNER).on("costaccount", "costaccount").on("material", "material");
        // Empty ranges are matched on the divide basis fields instead of the calculation range,
        // plus the same dimension fields.
        Set<String> dimSet1 = new HashSet<>(16);
        // Unlike dimension, divideBasis is split without a null check, so every slice must carry a
        // divide basis string.
        String[] fields = divideBasis.split(",");
        for (String field : fields) {
            if (StringUtils.isNotEmpty(field)) {
                dimSet1.add(field);
            }
        }
        if (StringUtils.isNotEmpty(dimension)) {
            fields = dimension.split(",");
            for (String field : fields) {
                if (StringUtils.isNotEmpty(field)) {
                    dimSet1.add(field);
                }
            }
        }
        // Builds aliases in the same way as for the non-empty part, so one helper can filter both
        // joins.
        Set<String> srcDimSet1 = getSrcDestDimSet(dimSet1, "src");
        Set<String> destDimSet1 = getSrcDestDimSet(dimSet1, "dest");
        // Same output columns as the non-empty part, so the two results can be unioned.
        DataSet dataSet1 = joinDataSet1.select(("entryid,bookdate destbookdate," + String.join(",", destDimSet1)).split(","),
                ("srcentryid,billno,baseunit,bookdate,auditdate,costsubelement," + String.join(",", srcDimSet1) + "," + currentSrcVarsStr).split(","))
                .finish();
        // After this call both parts expose exactly entryid, destbookdate, the fixed source
        // columns and currentSrcVarsStr.
        dataSet1 = getFiterNullOrEqualsDataSet(dataSet1, dimSet1);

        // union前统一costsubelement类型
        dataSet0.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);
        // Sources such as balances produce costsubelement as a literal 0, whose type may differ
        // from a Long column. Both sides are forced to Long before the union.
        dataSet1.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);

        // Rows from the non-empty and the empty range groups are appended into a single result for
        // this destination slice.
        return dataSet0.union(dataSet1);
    }

    /**
     * Builds one condition per dimension: destination equals source, or destination is unset. For
     * example, a destination warehouse of 0 matches any source warehouse, while 5 matches only 5.
     */
    private DataSet getFiterNullOrEqualsDataSet(DataSet dataSet0, Set<String> dimSet0) {
        RowMeta rowMeta = dataSet0.getRowMeta();
        Set<String> filterSet = new HashSet<>(16);
        for (String dim : dimSet0) {
            // For Long dimensions, 0 counts as unset in addition to null.
            if (rowMeta.getField("src" + dim).getDataType().equals(DataType.LongType)) {
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null or dest" + dim + " = 0L)");
            } else if (rowMeta.getField("src" + dim).getDataType().equals(DataType.StringType)) {
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null or dest" + dim + " = '' or dest" + dim + " =' ')");
            } else {
                // For any other type, only null counts as unset.
                filterSet.add("(dest" + dim + "= src" + dim + " or dest" + dim + "= null)");
            }
        }
        // The per-dimension conditions are concatenated, so the set order decides the order of
        // conditions in the where string.
        dataSet0 = dataSet0.where(String.join("and", filterSet));
        // The comparison columns are dropped here so both join parts have identical columns for
        // the union.
        dataSet0 = dataSet0.select("entryid,destbookdate,srcentryid,billno,baseunit,bookdate,auditdate,costsubelement," + currentSrcVarsStr);
        return dataSet0;
    }

    /**
     * The suffix argument becomes the alias prefix. For example, "warehouse" with "src" gives the
     * select item "warehouse srcwarehouse".
     */
    private Set<String> getSrcDestDimSet(Set<String> dimSet0, String src) {
        Set<String> asDims = new HashSet<>(16);
        for (String dim : dimSet0) {
            asDims.add(dim + " " + src + dim);
        }
        return asDims;
    }

    /**
     * 保存入库单、出库单分录取价信息
     * @param resultInfos
     */
    public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap, Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
        // An empty or null result list writes nothing and opens no sharding context.
        if (resultInfos == null || resultInfos.size() == 0) {
            return;
        }
        // 取价数据更新对象清单
        List<Object[]> costRecordDetailUpdateList = new ArrayList<>(16);
        // 相关分录ids,后续汇总计算用
        Set<Long> costRecordDetailEntryIdSet = new HashSet<>(16);
        // 非明细算法分录价栏位更新map
        Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap = new HashMap<>(16);
        // Lists every cost element pair. Element [0] of each array is used as the sub element id
        // when writing detail rows.
        List<Long[]> allCostEle = CostElementHelper.getAllCostEle4InitBill();
        // Each entry in resultInfos needs a base quantity and an amount precision. The precision
        // is unboxed to int before the success check, so a missing entry fails even for
        // unsuccessful results.
        for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            boolean isDetail = costPriceResultInfo.isDetail();
            long entryId = costPriceResultInfo.getEntryId();
            BigDecimal baseqty = entryBaseQtyMap.get(entryId);
            int amtprecision = entryAmtPrecision.get(entryId);
            // Unsuccessful results are skipped without touching the database.
            if (!isSuccess) {
                continue;
            }
            // Detail results write one detail row per sub element. Non-detail results are
            // collected per entry and applied through the cost record entity.
            if (isDetail) {
                costRecordDetailEntryIdSet.add(entryId);
                Map<Long, BigDecimal> costSubElementUnitCost = costPriceResultInfo.getCostSubElementUnitcostMap();

                // 成本计算需要更新所有子成本要素
                for (Long[] longs : allCostEle) {
                    // This local shadows the field of the same name. The detail path writes every
                    // element, not only the field's default one.
                    Long costSubElementId = longs[0];

                    BigDecimal unitCost = costSubElementUnitCost.get(costSubElementId);
                    // Sub elements without a price are written as zero, so values left from an
                    // earlier calculation for that entry are cleared.
                    if (unitCost == null) {
                        costRecordDetailUpdateList.add(new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, entryId, costSubElementId });
                    } else {
                        // Cost is unit cost times base quantity, rounded HALF_UP to the currency
                        // precision. For example, 2.345 times 3 is 7.035, which becomes 7.04 at
                        // precision 2.
                        BigDecimal actCost = unitCost.multiply(baseqty).setScale(amtprecision, RoundingMode.HALF_UP);
                        costRecordDetailUpdateList.add(new Object[] { unitCost, actCost, entryId, costSubElementId });
                    }
                }
            } else {
                // Maps cost record property names, such as unitmaterialcost, to the unit price
                // found. Entries with an empty map are not updated.
                Map<String, BigDecimal> entryUnitCostMap = costPriceResultInfo.getEntryUnitcostMap();
                if (entryUnitCostMap != null && !entryUnitCostMap.isEmpty()){
                    costRecordEntryUpdateMap.put(entryId, entryUnitCostMap);
                }
            }

        }
        // The sharding hint on fbizbillid limits routing to the given business bills.
        // try-with-resources ends the hint after both updates.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillIds))) {
            ctx.set();
            // Detail updates and totals recalculation run only when there is at least one
            // successful detail result.
            if (!costRecordDetailUpdateList.isEmpty() && !costRecordDetailEntryIdSet.isEmpty()) {
                updateCostDetail(costRecordDetailUpdateList, costRecordDetailEntryIdSet.toArray(new Long[0]));
            }

            // Entry-level updates run inside the same sharding context as the detail updates.
            if (!costRecordEntryUpdateMap.isEmpty()) {
                updateCostEntry(costRecordEntryUpdateMap);
            }
        }
    }

    /**
     * The detail rows are written first, then totals are recalculated for the same entries.
     * calCostRecordAllCost must see the new detail values, so the order matters.
     */
    private void updateCostDetail(List<Object[]> costRecordDetailUpdateList, Long[] costRecordDetailEntryIds) {
        // 更新明细数据
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordDetailUpdateList);
        // 计算所有成本
        CostElementHelper.calCostRecordAllCost(costRecordDetailEntryIds);
    }

    /**
     * Applies non-detail prices to the loaded cost record entries and recalculates unit and actual
     * cost. Each changed entry also gets one detail row update for the configured default sub
     * element.
     */
    private void updateCostEntry(Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap) {
        List<Object[]> costRecordMaterialDetailUpdateList = new ArrayList<>(16);
        // Loads the cost records that own any of the entry ids. Rows of those records that are not
        // in the map are left unchanged.
        QFilter q = new QFilter("entry.id", "in", costRecordEntryUpdateMap.keySet());
        // Amount precision comes from each record's local currency, so rounding can differ between
        // records.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", entryUpdateSelectFields + ",localcurrency.amtprecision", q.toArray());
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            ids.add(costRecord.getLong("id"));
            int amtPrecision = costRecord.getInt("localcurrency.amtprecision");
            DynamicObjectCollection costRecordRows = costRecord.getDynamicObjectCollection("entry");
            // Each entry row is matched to the map by its id object. Ids must therefore compare
            // equal to the Long keys built by handleCostPriceResults.
            for (DynamicObject costRecordRow : costRecordRows) {
                BigDecimal baseqty = costRecordRow.getBigDecimal("baseqty");
                Object entryId = costRecordRow.get("id");
                // A null map means this row was not priced, so it gets no recalculation and no
                // detail update.
                Map<String, BigDecimal> map = costRecordEntryUpdateMap.get(entryId);
                if (map != null) {
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        // Keys are trimmed before being used as property names, so a key with
                        // stray blanks still reaches the property.
                        costRecordRow.set(entry.getKey().trim(), entry.getValue());
                        // 存在对应金额栏位时同步计算金额
                        String amount = entry.getKey().trim().replaceAll("^unit", "");
                        // The amount is set only when the entry type has that property. A key
                        // without a "unit" prefix maps to itself and is overwritten with baseqty
                        // times the value.
                        if (costRecordRow.getDataEntityType().getProperties().containsKey(amount)) {
                            costRecordRow.set(amount, baseqty.multiply(entry.getValue()).setScale(amtPrecision, RoundingMode.HALF_UP));
                        }
                    }

                    // 非明细算法需要更新单位成本、实际成本
                    BigDecimal unitmaterialcost = costRecordRow.getBigDecimal("unitmaterialcost");
                    // Components are read after the loop, so they already include the prices just
                    // assigned.
                    BigDecimal unitfee = costRecordRow.getBigDecimal("unitfee");
                    BigDecimal unitprocesscost = costRecordRow.getBigDecimal("unitprocesscost");
                    BigDecimal unitmanufacturecost = costRecordRow.getBigDecimal("unitmanufacturecost");
                    BigDecimal unitresource = costRecordRow.getBigDecimal("unitresource");
                    BigDecimal unitactualcost = costRecordRow.getBigDecimal("unitactualcost");
                    BigDecimal actualcost = costRecordRow.getBigDecimal("actualcost");
                    // If actual unit cost was priced directly, material cost becomes the
                    // remainder. For example, 10 − process 2 − fee 1 − manufacture 0 − resource 0
                    // leaves 7.
                    if (map.containsKey("unitactualcost")) {
                        // The material remainder can be negative if the other components exceed
                        // the priced actual unit cost.
                        unitmaterialcost = unitactualcost.subtract(unitprocesscost).subtract(unitfee).subtract(unitmanufacturecost).subtract(unitresource);
                        costRecordRow.set("unitmaterialcost", unitmaterialcost);
                        costRecordRow.set("materialcost", unitmaterialcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP));
                    } else {
                        // Otherwise actual unit cost is rebuilt as the sum of all five components,
                        // and actual cost is that sum times the base quantity, rounded HALF_UP.
                        unitactualcost = unitmaterialcost.add(unitfee).add(unitprocesscost).add(unitmanufacturecost).add(unitresource);
                        // In the first branch, actualcost keeps the value read from the row, which
                        // the amount step above has already derived from unitactualcost.
                        actualcost = unitactualcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                        costRecordRow.set("unitactualcost", unitactualcost);
                        costRecordRow.set("actualcost", actualcost);
                    }

                    // 更新明细
                    Object[] updateObjects = new Object[] { unitactualcost, actualcost, entryId, costSubElementId };
                    // Carries the unit and actual cost into the detail table for the single sub
                    // element held in the costSubElementId field.
                    costRecordMaterialDetailUpdateList.add(updateObjects);
                }
            }
        }

        // The sharding hint here is keyed on fid with the loaded record ids, unlike the business
        // bill key used by the caller's outer context.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids))) {
            ctx.set();
            // The entity save runs before the raw detail update, inside the same hint context.
            SaveServiceHelper.save(costRecords);
            // Uses the same statement and parameter order as updateCostDetail, but without the
            // totals recalculation that follows it there.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordMaterialDetailUpdateList);
        }
    }

    /**
     * Rewrites one source price expression into a form the source query can evaluate. The result
     * is appended to a select list, so it returns an expression string.
     */
    private Object getRealExp(String srcPriceExp) {
        // 替换余额的表达式
        if ("cal_balance".equals(currentEntityTypeNum)) {
            // For balances, any expression mentioning periodinqty becomes a weighted average. For
            // example, begin quantity 10 with cost 100 and incoming 5 with cost 80 gives 180/15 =
            // 12. A zero total quantity yields 0 instead of dividing by zero.
            if (srcPriceExp.contains("periodinqty")) {
                srcPriceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
            } else {
                // Without incoming quantities, the price is opening cost divided by opening
                // quantity, or 0 when the opening quantity is zero.
                srcPriceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
            }
        } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
            // Recent cost expressions mentioning recentqty are replaced by a guarded division. Any
            // other recent cost expression is kept unchanged.
            if (srcPriceExp.contains("recentqty")) {
                srcPriceExp = "case when recentqty =0 then 0 else recentcost/recentqty end ";
            }
        } else {
            // For cost records, every operand is given the "entry." prefix so it refers to the
            // entry column selected by getSrcVars.
            String[] vars = srcPriceExp.split(splitReg);
            for (String var : vars) {
                if (!StringUtils.isEmpty(var)) {
                    // The pattern matches an operand only when it is bounded by operators,
                    // parentheses or the string ends. "qty" inside "baseqty" is therefore not
                    // rewritten, and "actualcost/baseqty" becomes
                    // "entry.actualcost/entry.baseqty".
                    srcPriceExp = srcPriceExp.replaceAll(replaceReg.replace("aa", var), "entry." + var.trim());
                }
            }
        }
        // The rewritten expression is returned even when no branch changed it.
        return srcPriceExp;
    }

    /**
     * Returns the distinct operand names of an expression, which become the extra source columns.
     * For example, "(actualcost)/baseqty" gives actualcost and baseqty.
     */
    private Set<String> getSrcVars(String srcPriceExp) {
        Set<String> srcVarSet = new HashSet<>(16);
        // Only non-detail cost record sources get the "entry." prefix. Detail and other sources
        // select these names unqualified.
        if (!currentIsDetail && "cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add("entry." + string.trim());
                }
            }
        } else {
            // Tokens are trimmed, so "actualcost / baseqty" yields the same names as the version
            // without spaces.
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add(string.trim());
                }
            }
        }
        return srcVarSet;
    }

    /**
     * 获取数据源
     * @param costAccountIds 成本核算组织ids
     * @param materialIds 物料ids
     * @param bizBillIds 业务单据ids
     * @param maxBookdate 最大单据日期
     */
    protected DataSet getSrcDataSet(DynamicObject schemeEntryRow, Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds, Set<Long> destEntryIds, Date maxBookdate, Long schemeId) {
        // Builds the entity-specific base filter, including the optional JSON bill filter, before
        // any period, sub element or inventory organization limits are added.
        QFilter filter = this.getSrcFilter(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        // Defaults incoming quantity and cost to zero literals. This keeps the old-model balance
        // query's columns identical whether or not the expression needs incoming values.
        String periodInFields = ",0 as periodinqty, 0 as periodinactualcost";
        // The real incoming columns are selected only when an expression uses periodinqty. The new
        // balance model exposes them as baseqty_in and actualcost_in, so they are aliased.
        if (currentSrcVarsStr.contains("periodinqty") && !isNewBalance) {
            periodInFields = ",periodinqty,periodinactualcost";
        } else if (currentSrcVarsStr.contains("periodinqty") && isNewBalance) {
            periodInFields = ",baseqty_in as periodinqty,actualcost_in as periodinactualcost";
        }
        // Intermediate data sets declared here are closed in the finally block. srcDataSet is
        // returned open, and the caller owns it.
        DataSet tempDataSet = null;
        DataSet beginTempDataSet = null;
        DataSet endTempDataSet = null;
        DataSet srcDataSet = null;
        DataSet beginDataSet = null;
        DataSet endDataSet = null;

        QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
        //库存组织取价分组参数 开启后，将按库存组织取价，不开启则维持原有取值
        Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);
        // The scheme row's parent carries the price dimension and the number used in the error
        // message.
        DynamicObject scheme = (DynamicObject) schemeEntryRow.getParent();
        String priceDimension = scheme.getString("pricedimension");
        // The inventory organization limit applies only when the parameter is on, business bills
        // are given and the price dimension is "B" or "C".
        if (invOrgSplit && bizBillIds.size() > 0 && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
            // An empty organization list adds no limit, so sources from every organization remain
            // eligible.
            List<Long> costRecordInvOrgIds = queryInvOrgHelper.getCostRecordBillInvOrgIdListByBizBill(bizBillIds);
            // The property check avoids filtering on storageorgunit for a source entity that lacks
            // the field.
            if (!costRecordInvOrgIds.isEmpty()) {
                DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(currentEntityTypeNum).getProperties();
                String invOrgKey = "storageorgunit";
                // The limit is added to the shared base filter, so it also reaches every
                // per-period filter derived from it.
                if (properties.containsKey(invOrgKey)) {
                    filter.and(new QFilter(invOrgKey, "in", costRecordInvOrgIds));
                }
            }
        }

        // Any failure while building the source is logged and rethrown below as a business
        // exception naming the scheme.
        try {
            // Detail mode reads per-sub-element values. Non-detail mode reads entry- or
            // header-level values and fills costsubelement with 0.
            if (currentIsDetail) {
                // Null or empty means the scheme limits no sub elements, so all of them are taken.
                Set<Long> currentSubElements = currentSubElementsMap.get(schemeId);
                // Detail cost record sources select sub element quantity, actual cost and unit
                // cost under the plain aliases that detail expressions refer to.
                if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // 按取价子成本要素过滤
                    if (currentSubElements != null && currentSubElements.size() > 0) {
                        filter.and("entry.subentrycostelement.costsubelement", "in", currentSubElements);
                    }

                    // The type letter and the number of earlier periods decide the bookdate
                    // windows. Type "C" skips the windows entirely.
                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");
                    // One filter is built per date slice per cost account. With exactly one filter
                    // the query is issued directly.
                    List<QFilter> filters = this.getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    // Rows with a null or zero sub element unit cost are dropped in both the
                    // single-query and the multi-query paths.
                    if (filters.size() == 1) {
                        srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-costrecord", "cal_costrecord_subentity",
                                this.selectFields("cal_costrecord_subentity")
                                        + ",entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",
                                filters.get(0).toArray(), null).where("unitactualcost <> null and unitactualcost <> 0");
                    } else {
                        // Several filters become separate ORM inputs combined into one data set by
                        // Algo. No filters at all leaves srcDataSet null, and the method then
                        // returns null.
                        List<OrmInput> ormInputs = new ArrayList<>(16);
                        for (QFilter qFilter : filters) {
                            OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", "cal_costrecord_subentity", this.selectFields("cal_costrecord_subentity")
                                    + ",entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",
                                    qFilter.toArray());
                            ormInputs.add(input);
                        }
                        // Guards against calling createDataSet with no inputs.
                        if (!ormInputs.isEmpty()) {
                            // The same zero-cost filter is applied after the inputs are merged, so
                            // both paths produce the same rows.
                            srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0])).where("unitactualcost <> null and unitactualcost <> 0");
                        }
                    }
                } else if ("cal_balance".equals(currentEntityTypeNum)) {
                    // The new balance model reads uncompressed detail rows. A carried-over balance
                    // row counts as opening balance, and a current-period row adds its begin and
                    // incoming values.
                    if (isNewBalance) {
                        // The end filter selects balance rows from earlier periods that stay valid
                        // past the current period. Their closing figures become this period's
                        // opening figures.
                        QFilter qend = this.getEndBalanceFilter(costAccountIds).and(filter);
                        // Sub elements are filtered on the resulting data set rather than in the
                        // query, because the detail helper receives only the combined filter.
                        DataSet endDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend));
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            endDetailDataSet = endDetailDataSet.where(new QFilter("costsubelement", "in", currentSubElements).toString());
                        }
                        // Carried rows contribute no incoming values, so zeros are selected to
                        // match the columns of the current-period rows.
                        endDetailDataSet = endDetailDataSet.select(this.selectFields("cal_balance_base") + ",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty, 0 as periodinactualcost");

                        // The begin filter selects rows recorded exactly in each account's current
                        // period.
                        QFilter qbegin = this.getBeginBalanceFilter(costAccountIds).and(filter);
                        DataSet beginDetailDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin));
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            beginDetailDataSet = beginDetailDataSet.where(new QFilter("costsubelement", "in", currentSubElements).toString());
                        }
                        beginDetailDataSet = beginDetailDataSet.select(this.selectFields("cal_balance_base") + ",costsubelement,actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost");

                        // Rows from both parts are grouped by balance dimensions and sub element
                        // and summed. Groups where all four sums are zero are dropped.
                        srcDataSet = beginDetailDataSet.union(endDetailDataSet).groupBy((this.selectFields(currentEntityTypeNum) + ",costsubelement").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    } else {
                        // 按取价子成本要素过滤
                        if (currentSubElements != null && currentSubElements.size() > 0) {
                            filter.and("entryentity.costsubelement", "in", currentSubElements);
                        }
                        // The old model selects from the balance subentity, so the sub element
                        // filter is put into the shared query filter.
                        QFilter qend = this.getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance_subentity",
                                this.selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodendactualcost as periodbeginactualcost,entryentity.sub_periodendqty as periodbeginqty,0 as periodinqty, 0 as periodinactualcost",
                                qend.toArray(), null);
                        // Current-period rows supply begin and incoming values per sub element.
                        QFilter qbegin = this.getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin", "cal_balance_subentity",
                                this.selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodbeginactualcost as periodbeginactualcost,entryentity.sub_periodbeginqty as periodbeginqty,entryentity.sub_periodinqty as periodinqty, entryentity.sub_periodinactualcost as periodinactualcost",
                                qbegin.toArray(), null);
                        // Sums the two old-model parts per dimension set and sub element, keeping
                        // only groups with some non-zero value.
                        srcDataSet = beginDataSet.union(endDataSet).groupBy((this.selectFields("cal_balance") + ",costsubelement").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    // 按取价子成本要素过滤
                    if (currentSubElements != null && currentSubElements.size() > 0) {
                        filter.and("costsubelement", "in", currentSubElements);
                    }
                    // Recent cost rows are read with their sub element and the expression columns.
                    // Nothing is summed here.
                    srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", "cal_recentcost",
                            this.selectFields("cal_recentcost") + ",costsubelement," + currentSrcVarsStr, filter.toArray(), null);
                }
            } else {

                // Non-detail balances produce one row per dimension set with costsubelement 0, so
                // they fit the shape of the other sources.
                if ("cal_balance".equals(currentEntityTypeNum)) {
                    if (isNewBalance) {
                        // Within the carried part, quantities take the group maximum while costs
                        // are summed.
                        QFilter qend = this.getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend))
                            .select(this.selectFields("cal_balance_base") + ",actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost")
                            .groupBy(this.selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        // The current-period part is grouped with the same max and sum rule before
                        // the two parts are unioned.
                        QFilter qbegin = this.getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin))
                            .select(this.selectFields("cal_balance_base") + ",actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost")
                            .groupBy(this.selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();

                        // After the union the parts are summed, zero groups are dropped, and
                        // columns are reordered to match the other sources.
                        srcDataSet = endDataSet.union(beginDataSet).groupBy(this.selectFields(currentEntityTypeNum).split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(this.selectFields("cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    } else {
                        // The old model reads the balance header. Closing figures of carried rows
                        // serve as opening figures.
                        QFilter qend = this.getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance", this.selectFields("cal_balance_base")
                                + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost", qend.toArray(), null);
                        QFilter qbegin = this.getBeginBalanceFilter(costAccountIds).and(filter);
                        // periodInFields decides whether real incoming values or zero literals are
                        // selected.
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin", "cal_balance", this.selectFields("cal_balance_base")
                                + ",periodbeginactualcost,periodbeginqty" + periodInFields, qbegin.toArray(), null);

                        // Adds the carried and current-period figures per dimension set and adds
                        // costsubelement 0.
                        srcDataSet = endDataSet.union(beginDataSet).groupBy(this.selectFields("cal_balance").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(this.selectFields("cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    // Recent cost sources carry no business bill column, so the later
                    // self-exclusion step does not apply to them.
                    srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", "cal_recentcost",
                            this.selectFields("cal_recentcost") + ",0 as costsubelement," + currentSrcVarsStr, filter.toArray(), null);
                } else if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");
                    // Non-detail cost records use the same date windows as the detail path, but
                    // query the cost record main entity.
                    List<QFilter> filters = this.getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    if (filters.size() == 1) {
                        srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-costrecord", "cal_costrecord",
                                this.selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr, filters.get(0).toArray(), null);
                    } else {
                        List<OrmInput> ormInputs = new ArrayList<>(16);
                        // An explicit row meta with costsubelement forced to Long gives every ORM
                        // input the same schema, which the merge in Algo needs.
                        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", this.selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr);
                        // Without this, the literal 0 would not be typed as Long, and the union in
                        // getDimJoinDataSet would see mismatched types.
                        rowMeta.getField("costsubelement").setDataType(DataType.LongType);
                        for (QFilter qFilter : filters) {
                            OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", "cal_costrecord", this.selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr, qFilter.toArray(), rowMeta);
                            ormInputs.add(input);
                        }
                        if (!ormInputs.isEmpty()) {
                            srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                        }
                    }
                }
            }
            // Returns null when the entity matched no branch or no filters were produced. Callers
            // must expect a null source.
            if (srcDataSet == null) {
                return null;
            }
            // 非手工取价时排除本次业务单据自身的数据
            String priceType = currentCostPriceType.getString("entry.type");
            // For any type other than manual "C", rows from the bills being priced are excluded,
            // so an entry cannot take its price from its own bill.
            boolean isNotManual = !priceType.equals("C");
            // The false argument lets the lookup return null when the source has no bizbillid
            // column, as with balances and recent cost.
            Field bizBillField = srcDataSet.getRowMeta().getField("bizbillid", false);
            // The exclusion also needs a non-empty bill id set.
            if (bizBillIds != null && !bizBillIds.isEmpty() && bizBillField != null && isNotManual) {
                QFilter notInFilter = new QFilter("bizbillid", "not in", bizBillIds);
                srcDataSet = srcDataSet.filter(notInFilter.toString());
            }
        } catch (Exception e) {
            // The original exception is logged with its stack trace, but only a localized message
            // with the scheme number reaches the caller.
            log.error("AbstractCostPriceHelper getSrcDataSet", e);
            String costPriceHelper_01 = ResManager.loadKDString("请检查成本取价配置【%1$s】，以及成本价类别--单价类别设置项。", "CostPriceHelper_02",
                    "fi-cal-business", new Object[0]);
            // The localized template contains one %1$s placeholder, which is filled with the
            // scheme number.
            costPriceHelper_01 = String.format(costPriceHelper_01, scheme.getString("number"));
            throw new KDBizException(costPriceHelper_01);
        } finally {
            // Intermediate data sets are closed whether the method returns normally or throws.
            if (tempDataSet != null) {
                tempDataSet.close();
            }
            if (endDataSet != null) {
                endDataSet.close();
            }
            if (beginDataSet != null) {
                beginDataSet.close();
            }
            if (beginTempDataSet != null) {
                beginTempDataSet.close();
            }
            if (endTempDataSet != null) {
                endTempDataSet.close();
            }
        }
        // Marks the end of source preparation with the type name and a millisecond timestamp for
        // timing in the logs.
        log.info("AbstractCostPriceHelper-取价缓存取价数据源结束:" + currentCostPriceTypeName + System.currentTimeMillis());
        // The caller must close this data set. handleCostPriceResults and the joins consume it.
        return srcDataSet;
    }

    /**
     * 根据成本价取值类别获取前N期相关的过滤器
     * @param beforePeriod 前N期
     * @param priceType 成本价取值类别
     * @param q 成本核算组织、物料、业务类别、计算范围
     * @param maxBookDate 最大单据日期
     */
    private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType, QFilter q, Date maxBookDate, Set<Long> costAccountIds) {
        // Manual type "C" gets a single filter with no date window, restricted only to the given
        // cost accounts.
        if ("C".equals(priceType)) {
            return Collections.singletonList(new QFilter("costaccount", "in", costAccountIds).and(q));
        }
        // Filters for different cost accounts are collected together, each with its own date
        // window.
        List<QFilter> filters = new ArrayList<>(16);

        // Each cost account has its own current period, so windows are computed per account.
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Date startDate = null;
            Date endDate = null;
            // With no earlier periods requested, type "B" uses the current period. Other types use
            // a one-year window ending at the period end date, or at maxBookDate when one is
            // given.
            if (beforePeriod.intValue() == 0) {
                // 取价类型为B时，取当前期间的开始日期，结束日期
                if ("B".equals(priceType)) {
                    startDate = costAccountPeriodBeginDateMap.get(costAccountId);
                    endDate = costAccountPeriodEndDateMap.get(costAccountId);
                } else {
                    // 其他类型取截止日期往前一年的日期范围
                    endDate = costAccountPeriodEndDateMap.get(costAccountId);
                    // maxBookDate, when present, replaces the period end date as the upper bound.
                    if (maxBookDate != null) {
                        endDate = maxBookDate;
                    }
                    // For example, an end date in month 6 of year Y gives a start date in month 6
                    // of year Y−1.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    // The calendar is in the default time zone, so the start date keeps the end
                    // date's time of day.
                    calendar.add(Calendar.YEAR, -1);
                    startDate = calendar.getTime();
                }
            } else if (beforePeriod.intValue() > 0) {
                // 当前期间之前的期间按倒序排列，取第一行的结束日期以及第beforePeriod行的开始日期
                DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(costAccountId);
                // With N earlier periods, the window runs from the begin date of the N-th most
                // recent earlier period to the end date of the most recent one. A negative N
                // leaves both dates null.
                if (beforePeriod != null && beforePeriods.size() > 0) {
                    endDate = beforePeriods.get(0).getDate("enddate");
                    int size = beforePeriods.size();
                    // If fewer than N earlier periods exist, the oldest available one supplies the
                    // start. With N = 3 and 5 earlier periods, the third is used; with only 2, the
                    // second is used.
                    if (size >= beforePeriod.intValue()) {
                        // The list is sorted by id descending, so index 0 is the latest earlier
                        // period and index N−1 is the N-th.
                        startDate = beforePeriods.get(beforePeriod.intValue() - 1).getDate("begindate");
                    } else {
                        startDate = beforePeriods.get(size - 1).getDate("begindate");
                    }
                }
            }

            // DateUtils splits the window into one or more bookdate filters. The caller therefore
            // may receive several filters per account.
            List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
            for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
                // Account and base conditions are ANDed into every date slice, so each slice is
                // self-contained.
                costAccountBookdatefilter.and(qFilter);
                costAccountBookdatefilter.and(q);
            }
            // An account whose date split yields no filters adds nothing for that account.
            filters.addAll(costAccountBookdatefilters);
        }
        return filters;
    }

    /**
     * Lists the non-adjustment periods before an account's current period, newest first, and
     * caches them.
     */
    private DynamicObjectCollection getCurrentPeriodBeforePeriod(Long costAccountId) {

        // An account without a current period yields a null id here, which is then used as the
        // cache key and in the query filter.
        Long currentPeriodId = costAccountPeriodIdMap.get(costAccountId);
        // The cache is keyed by period id rather than account, so accounts sharing a current
        // period share one query.
        DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
        if (cols != null) {
            return cols;
        }

        // Only periods of the account's own period type are considered, so different calendars do
        // not mix.
        QFilter periodFilter = new QFilter("periodtype", "=", costAccountPeriodTypeMap.get(costAccountId));
        // Treats a smaller id as an earlier period. Period ordering therefore depends on ids
        // growing over time.
        periodFilter.and("id", "<", currentPeriodId);
        periodFilter.and("isadjustperiod", "=", false);

        // Sorted by id descending so that the newest earlier period comes first.
        cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[] { periodFilter }, "id desc");

        // The result is cached even when empty, so the query is not repeated for that period.
        beforePeriodCols.put(currentPeriodId, cols);
        return cols;
    }

    /**
     * ORs one condition per account, each selecting balance rows for that account's current
     * period.
     */
    private QFilter getBeginBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            // An account with no current period gets an impossible condition, so it contributes no
            // rows.
            if (curPeriodInt != null) {
                qFilter.and("period", "=", curPeriodInt);
            } else {
                // "1 <> 1" is always false, which keeps the OR structure valid without matching
                // anything.
                qFilter.and(QFilter.of("1 <> 1"));
            }
            // The first account's filter becomes the root, and the others are ORed onto it.
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        // An empty account set yields a filter that matches nothing.
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * Same per-account OR structure as the begin filter, but selects rows whose validity spans the
     * current period.
     */
    private QFilter getEndBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if (curPeriodInt != null) {
                // period before the current period and endperiod after it. A row valid from
                // Y*100+1 until (Y+1)*100+1 is therefore carried when the current period is
                // Y*100+6.
                qFilter.and("period", "<", curPeriodInt);
                // Both bounds are strict, so a row whose endperiod equals the current period is
                // not carried.
                qFilter.and("endperiod", ">", curPeriodInt);
            } else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * 根据取价来源实体获取源单据过滤器
     * @param costAccountIds 成本核算组织ids
     * @param materialIds    物料ids
     * @param bizBillIds     业务单据ids
     * @param destEntryIds   目标单分录ids
     * @param maxBookdate    最大业务日期
     * @return QFilter 源单据数据过滤器
     */
    private QFilter getSrcFilter(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds, Set<Long> destEntryIds, Date maxBookdate) {
        // Starts from a filter that matches nothing, so an unrecognized source entity returns no
        // data.
        QFilter filter = QFilter.of("1 <> 1");
        // Each source entity gets its own base filter before the shared bill filter is added.
        if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4CostRecord(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        } else if ("cal_balance".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4Balance(costAccountIds, materialIds);
        } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4RecentCost(costAccountIds, materialIds);
        }
        // An optional JSON filter defined on the cost price type narrows the source further.
        String billFilter = currentCostPriceType.getString("entry.billfilter_tag");
        if (StringUtils.isNotEmpty(billFilter)) {
            // The JSON is parsed into a FilterCondition and compiled against the source entity's
            // metadata. Field names in the stored filter must therefore exist on that entity.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(currentEntityTypeNum);
            // buildFilter must be called before getQFilter returns the compiled condition.
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            // The compiled filter is ANDed onto the base filter, which the later period and
            // organization steps then extend.
            filter.and(filterBuilder.getQFilter());
        }
        return filter;
    }

    /**
     * Recent cost sources are limited only to the given cost accounts and materials.
     */
    private QFilter getSrcFilter4RecentCost(Set<Long> costAccountIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    /**
     * Balance sources use the same cost account and material limits. Period limits are added
     * separately through the begin and end balance filters.
     */
    private QFilter getSrcFilter4Balance(Set<Long> costAccountIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    /**
     * Cost account is not in this filter. It is added per account by getBeforePeriodFilters.
     */
    private QFilter getSrcFilter4CostRecord(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds, Set<Long> destEntryIds, Date maxBookdate) {
        QFilter costRecordFilter = null;
        String priceType = currentCostPriceType.getString("entry.type");
        currentCostPriceType.getInt("entry.beforeperiod");
        // Manual type "C" reads the destination entries themselves within the given bills, and
        // only those with a non-zero unit actual cost.
        if ("C".equals(priceType)) {
            // With no destination entries, the filter matches nothing.
            if (destEntryIds != null && !destEntryIds.isEmpty()) {
                costRecordFilter = new QFilter("entry.id", "in", destEntryIds);
                costRecordFilter.and("bizbillid", "in", bizBillIds);
                // 只取单位实际成本非零的分录
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            } else {
                costRecordFilter = QFilter.of("1 <> 1");
            }
        } else {
            // Other types read any cost record entry for the requested materials, regardless of
            // bill.
            costRecordFilter = new QFilter("entry.material", "in", materialIds);
            // 只取已审核的核算单据
            costRecordFilter.and("billstatus", "=", "C");

            // Type "A" also requires a non-zero unit actual cost on the source entry. Type "B"
            // keeps zero rows here and filters them after summing.
            if ("A".equals(priceType)) {
                // 只取单位实际成本非零的分录
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
        }

        return costRecordFilter;
    }

    /**
     * 单个方案处理取价结果，取最后一天的数据，同一天内取最后一条
     * @param srcDataSet
     * @param costPriceType
     * @param currentSchemePriceInfoMap
     * @param schemeNum
     */
    protected void handleCostPriceResults(DataSet srcDataSet, String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        // srcDataSet is reassigned step by step, and the finally block closes the last derived
        // data set.
        try {
            // Type "B" sums the expression columns per destination entry, source bill, unit, dates
            // and sub element. Several source entries of one bill with the same dates then merge
            // into one row.
            if ("B".equals(costPriceType)) {
                // srcentryid and destbookdate are not grouping keys, so they do not appear in the
                // "B" output.
                GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(new String[] { "entryid", "billno", "baseunit", "auditdate", "bookdate", "costsubelement" });
                for (String string : currentSrcVarsStr.split(",")) {
                    groupbyDataSet = groupbyDataSet.sum(string);
                }
                // Reselects the grouped columns in a fixed order for the steps that follow.
                srcDataSet = groupbyDataSet.finish().select("entryid,billno,baseunit,costsubelement,auditdate,bookdate," + currentSrcVarsStr);
            }
            // Type "A" keeps only sources booked on or before the destination date. A destination
            // without a date accepts any source date.
            if ("A".equals(costPriceType)) {
                srcDataSet = srcDataSet.where("destbookdate == null or destbookdate >= bookdate");
            }

            // Zero filters are applied only to columns that the source actually has, so one method
            // serves every source shape.
            List<String> fieldNames = Arrays.asList(srcDataSet.getRowMeta().getFieldNames());
            // 过滤掉数量、成本为0的来源数据
            if (fieldNames.contains("entry.baseqty")) {
                srcDataSet = srcDataSet.where("entry.baseqty <> 0");
            }
            if (fieldNames.contains("entry.unitactualcost")) {
                srcDataSet = srcDataSet.where("entry.unitactualcost <> 0");
            }
            if (fieldNames.contains("entry.actualcost")) {
                srcDataSet = srcDataSet.where("entry.actualcost <> 0");
            }
            if (fieldNames.contains("unitactualcost")) {
                srcDataSet = srcDataSet.where("unitactualcost <> 0");
            }

            // With only opening quantity present, zero opening quantity is dropped. With incoming
            // quantity too, the sum must be non-zero, matching the guard in the balance
            // expression.
            if (fieldNames.contains("periodbeginqty") && !fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty <> 0");
            }
            // A row with opening 5 and incoming −5 is dropped, because its combined quantity is
            // zero.
            if (fieldNames.contains("periodbeginqty") && fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty+periodinqty <> 0");
            }

            if (fieldNames.contains("periodbeginactualcost") && !fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet.where("periodbeginactualcost <> 0");
            }
            if (fieldNames.contains("periodbeginactualcost") && fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet.where("periodbeginactualcost+periodinactualcost <> 0");
            }

            // Recent cost rows with zero quantity or zero cost cannot yield a price and are
            // dropped.
            if (fieldNames.contains("recentqty")) {
                srcDataSet = srcDataSet.where("recentqty <> 0");
            }
            if (fieldNames.contains("recentcost")) {
                srcDataSet = srcDataSet.where("recentcost <> 0");
            }

            /** 取价类别为上次时，取单据日期最大，在单据日期相同下，取审核日期最晚的数据 */
            if ("A".equals(costPriceType)) {
                // Finds each entry's latest bookdate, then among sources on that date the latest
                // audit date and that row's srcentryid, then joins back on all four keys. With
                // sources on dates d1 < d2, and two on d2 audited at a1 < a2, the row at d2/a2 is
                // kept.
                srcDataSet = srcDataSet.groupBy(new String[] { "entryid" }).max("bookdate").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate").select(new String[] { "entryid", "bookdate" },new String[] {"auditdate", "srcentryid" })
                        .finish()
                        .groupBy(new String[] { "entryid", "bookdate" }).max("auditdate").maxP("auditdate", "srcentryid").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate").on("auditdate", "auditdate").on("srcentryid", "srcentryid")
                        .select(new String[] { "entryid" }, ("billno,baseunit,bookdate,auditdate,costsubelement," + currentSrcVarsStr).split(","))
                        .finish();
            }
            // Evaluates the source expressions under destination aliases. Rows now carry the
            // destination price columns instead of the raw source columns.
            srcDataSet = srcDataSet.select(("entryid,billno,baseunit,costsubelement," + currentSrcExt2DestVarStr).split(","));

            // Detail mode reads a single unitactualcost column per sub element row. Non-detail
            // mode reads each destination alias collected in currentDestVars.
            if (currentIsDetail) {
                // Rows where the computed unit cost is null or zero produce no result.
                srcDataSet = srcDataSet.where("unitactualcost <> null and unitactualcost <> 0 and unitactualcost <> 0");
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    Long baseunit = row.getLong("baseunit");
                    Long costSubElement = row.getLong("costsubelement");
                    BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");

                    // The first row for an entry creates its result and fixes its bill number,
                    // unit and scheme. Later rows only add sub element costs.
                    CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                    if (costPriceResultInfo == null) {
                        costPriceResultInfo = new CostPriceResultInfo();
                        currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);

                        costPriceResultInfo.setSuccess(true);
                        costPriceResultInfo.setDetail(true);
                        costPriceResultInfo.setEntryId(entryId);
                        costPriceResultInfo.setSrcBillno(billno);
                        costPriceResultInfo.setBaseunit(baseunit);
                        costPriceResultInfo.setSrcSchemeNum(schemeNum);
                        costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                    }
                    // 同一子成本要素出现多条记录时以put方式覆盖
                    costPriceResultInfo.putCostSubElementUnitcostMap(costSubElement, unitActualCost);
                }
            } else {
                // Each non-zero destination price found for an entry is stored under its property
                // name.
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    Long baseunit = row.getLong("baseunit");

                    // currentDestVars was filled by prepareSrcDataSet in non-detail mode. Every
                    // name in it must be a column of the selected row.
                    for (String field : currentDestVars) {
                        BigDecimal unitCost = row.getBigDecimal(field);
                        // Zero or null prices are skipped. An entry whose prices are all zero gets
                        // no result and stays unpriced for this scheme.
                        if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
                            CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                            if (costPriceResultInfo == null) {
                                costPriceResultInfo = new CostPriceResultInfo();
                                currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);

                                costPriceResultInfo.setSuccess(true);
                                costPriceResultInfo.setDetail(false);
                                costPriceResultInfo.setEntryId(entryId);
                                costPriceResultInfo.setSrcBillno(billno);
                                costPriceResultInfo.setBaseunit(baseunit);
                                costPriceResultInfo.setSrcSchemeNum(schemeNum);
                                costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                            }
                            // When several rows exist for one entry, the value from the row read
                            // last is kept for that property.
                            costPriceResultInfo.putEntryUnitcostMap(field, unitCost);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged. The finally block still closes the
            // data set.
            log.error("AbstractCostPriceHelper handleCostPriceResults", e);
            throw e;
        } finally {
            // Closes whatever data set the pipeline ended with. The incoming data set is consumed
            // whether or not the method succeeds.
            if (srcDataSet != null) {
                srcDataSet.close();
            }
        }
        log.info(this.getClass().getName() + "-处理取价结果结束:" + currentCostPriceTypeName + System.currentTimeMillis());
    }

    /**
     * Returns the type letter ("A", "B" or "C" in the branches above) of the cost price referenced
     * by the scheme row. The costprice number must be present in costPriceTypeMap.
     */
    protected String getCostPriceType(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        DynamicObject costPrice = costPriceTypeMap.get(costPriceNum);
        return costPrice.getString("entry.type");
    }

    /**
     * Maps a key to a select list. Source lists alias entry ids as srcentryid and destination
     * lists alias them as entryid, so joined rows keep both. An unknown key returns an empty
     * string.
     */
    protected String selectFields(String s) {

        // 目的成本记录最常用字段
        String resultStr = "";
        switch (s) {
            // Destination cost records also carry the divide basis and dimension settings that
            // handlePriceDimension uses to split them.
            case "dest":
                // Entry-level dimensions are aliased to bare names, so destination and source
                // columns line up for the joins.
                resultStr = "id,bizentityobject,invscheme.zerocost,ischargeoff,entry.calentryid as calentryid,period, bizbillid,bookdate,entry.id as entryid,calorg,costaccount,entry.material as material"
                        + ",entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension.caldimension as caldimension"
                        + cal_costrecord_ex.toString();
                break;
            case "costadjustbilldest":
                // Adjust bill entries report bizbillid as 0 and alias their entry id as
                // "entry.id", with dimensions taken from entryentity.
                resultStr = "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,entryentity.material as material"
                        + ",entryentity.calrange as calrange,entryentity.owner as owner, entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, entryentity.location as location, entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension"
                        + cal_costadjustbill_ex.toString();
                break;
            case "cal_costrecord_subentity":
                // Cost record sources include bizbillid for self-exclusion, and both bookdate and
                // auditdate for the latest-record selection.
                resultStr = "bizbillid,entry.id as srcentryid,billno,entry.baseunit as baseunit,calorg,costaccount,entry.material as material"
                        // 核算维度取价字段
                        + ",entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate"
                        + cal_costrecord_ex.toString();
                break;
            // Names the balance columns after aliasing. getSrcDataSet uses this list as the
            // group-by key.
            case "cal_balance":
                resultStr = "srcentryid,billno,baseunit,calorg,costaccount,material"
                        // 核算维度取价字段
                        + ",calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate"
                        + cal_balance_ex;
                break;
            case "cal_balance_base":
                // Base balance select list. Columns the balance lacks are filled with literals (0
                // for ids and dates, '' for billno), so balances match the cost record column
                // shape.
                resultStr = "0 as srcentryid,'' as billno,baseunit,calorg,costaccount,material"
                        // 核算维度取价字段
                        + ",calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"
                        + cal_balance_ex;
                break;
            // 最近成本要用这个
            case "cal_recentcost":
                // Recent cost uses its own id as srcentryid and appends only the plain extra
                // dimensions, not the balance extras.
                resultStr = "id as srcentryid,'' as billno,baseunit,calorg,costaccount,material"
                        // 核算维度取价字段
                        + ",calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate"
                        + cal_dim_ex;
                break;
            case "base":
                resultStr = "srcentryid,billno,baseunit,calorg,costaccount,material"
                        // 核算维度取价字段
                        + ",calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate"
                        + cal_dim_ex;
                break;
            // Unknown keys fall through and return the empty string.
            default:
                break;
        }
        return resultStr;
    }

}
