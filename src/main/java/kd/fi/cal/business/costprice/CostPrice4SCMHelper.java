/*
 * Computes cost prices for entries that are passed in as a map from entry id to a parameter map.
 * Enabled price schemes are loaded per entity object, and the source cost data each scheme entry
 * names (balances, recent cost or cost records) is read once into cached DataSets. For each entry,
 * the cached data is filtered by that entry's price dimensions, one row is picked or aggregated,
 * and the configured source expressions are evaluated into destination price fields. The public
 * entry methods fill the instance fields in a fixed order: dimension helper, scheme cache, price
 * library and cost price maps, current periods, source DataSets, then results. The constructor
 * prepares the extra dimension select fragments that every source query appends.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class CostPrice4SCMHelper {
   private static Log log = LogFactory.getLog(CostPrice4SCMHelper.class);
   /**
    * Primary key of the price library record that createPriceLibMap loads from cache; its entries
    * supply the price numbers, expressions and source entity objects used to build select lists.
    */
   private static final long CAL_PRICELIB_PAGEID = 747819409392815104L;
   /**
    * Material ids from the request parameters, used as "in" filters on cost record, balance and
    * recent cost queries; for cost records an empty set skips the query entirely.
    */
   private Set<Object> materialIds = new HashSet<>(16);
   private Set<Object> storageorgunitIds = new HashSet<>(16);
   /**
    * Cost accounts resolved by the dimension helper; an empty or null set ends pricing before any
    * cache is built.
    */
   private Set<Long> costAccountIds = new HashSet<>(16);
   /**
    * Source rows keyed by "entityObject_costPriceNum"; only non-empty sets are stored, and readers
    * copy a set before filtering so it can serve every entry.
    */
   private Map<String, DataSet> srcDataSetMap = new HashMap<>(16);
   /**
    * Comma-separated source field list per "entityObject_costPriceNum", used as the sum columns
    * when price type B aggregates cost records.
    */
   private Map<String, String> srcPriceVars = new HashMap<>(16);
   /**
    * Select expressions in the form "expression as destField" per "entityObject_costPriceNum",
    * applied to the chosen row to produce the price values.
    */
   private Map<String, String> srcExp2DestVars = new HashMap<>(16);
   /**
    * Entry id mapped to its price values plus "currency" and "unit"; nothing here clears it, so
    * results stay across calls on the same instance.
    */
   private Map<Object, Map<String, Object>> resultMap = new HashMap<>(16);
   /**
    * Cost price records keyed by entry.pricenum, carrying source bill type, bill filter,
    * before-period count and price type (A or B).
    */
   private Map<String, DynamicObject> costPriceMap = new HashMap<>(16);
   private Map<String, DynamicObject> priceLibMap = new HashMap<>(16);
   /**
    * Request parameters: entry id to a map holding entityobject, calorg and the dimension values
    * used for filtering.
    */
   private Map<Object, Map<String, Object>> params = null;
   /**
    * Schemes keyed by entity object number; when two loaded schemes share a number, the one loaded
    * later replaces the earlier.
    */
   private Map<String, DynamicObject> priceSchemes = new HashMap<>(16);
   private PriceDimensionHelperNew priceDimensionHelper = null;
   /**
    * Cost account id to its current period; accounts without a current period are removed, so the
    * filter builders never see a null period.
    */
   private Map<Long, DynamicObject> currentPeriodMap = new HashMap<>(16);
   /**
    * Period id to period type id, read by getCurrentPeriodBeforePeriod so earlier periods come
    * from the same period calendar.
    */
   private Map<Long, Long> currentPeriodTypeMap = new HashMap<>(16);
   /**
    * Earlier periods per current period id, newest first, cached so each is queried at most once
    * per instance.
    */
   private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);
   /**
    * Extra dimensions from the common settings as ",dim,dim", appended to balance and recent cost
    * select lists and group fields.
    */
   private StringBuilder cal_balance_ex = new StringBuilder();
   /**
    * Same extra dimensions for cost record queries, where entry-level fields become "entryName.dim
    * as dim" so row names match the balance columns.
    */
   private StringBuilder cal_costrecord_ex = new StringBuilder();
   private Map<Object, Object> entryIdCurrencyIdMap = new HashMap<>(16);
   /**
    * Latest book date in the request; for cost records with beforePeriod 0 and a price type other
    * than B, it replaces the period end as the end of the one-year window.
    */
   private Date maxBookDate = null;
   /**
    * Chooses between reading balances through the uncompress helper and querying the balance
    * entity directly.
    */
   protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
   /**
    * When true, a requested but empty dimension of long type matches rows holding 0 or null
    * instead of leaving that dimension unfiltered.
    */
   private Boolean get_scm_price_null2zero = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_SCM_PRICE_NULL2ZERO);

   /**
    * Prices entries using schemes whose price object is "G". The helper has to be created before
    * the id sets are read, and every cache has to be built before getCostPriceResult runs. Without
    * cost accounts, it logs an error and returns resultMap unchanged, which is empty on a fresh
    * instance.
    */
   public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params) {
      log.info("取价参数为:" + params);
      this.params = params;
      this.priceDimensionHelper = new PriceDimensionHelperNew(params);
      this.materialIds = this.priceDimensionHelper.getMaterialIds();
      this.storageorgunitIds = this.priceDimensionHelper.getStorageorgunitIds();
      this.costAccountIds = this.priceDimensionHelper.getCostAccountIds();
      if (this.costAccountIds != null && !this.costAccountIds.isEmpty()) {
         this.maxBookDate = this.priceDimensionHelper.getMaxBookdate();
         // Entity object numbers in the request limit which schemes are loaded.
         Set<String> entityObjects = this.priceDimensionHelper.getEntityObjects();
         this.entryIdCurrencyIdMap = this.priceDimensionHelper.getEntryIdCurrencyIdMap();
         this.buildPriceSchemesCache(entityObjects);
         this.buildSrcCostPriceDataCache();
         this.getCostPriceResult();
         log.info("取价结果为:" + this.resultMap);
         return this.resultMap;
      } else {
         log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
         return this.resultMap;
      }
   }

   /**
    * Same flow as getCostPriceFromMap4SCM, except that the caller chooses the scheme price object.
    * An empty priceObject returns resultMap at once, without reading params or building any cache.
    */
   public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
      if (StringUtils.isEmpty(priceObject)) {
         return this.resultMap;
      } else {
         log.info("取价参数为:" + params);
         this.params = params;
         this.priceDimensionHelper = new PriceDimensionHelperNew(params);
         this.materialIds = this.priceDimensionHelper.getMaterialIds();
         this.storageorgunitIds = this.priceDimensionHelper.getStorageorgunitIds();
         this.costAccountIds = this.priceDimensionHelper.getCostAccountIds();
         if (this.costAccountIds != null && !this.costAccountIds.isEmpty()) {
            this.maxBookDate = this.priceDimensionHelper.getMaxBookdate();
            Set<String> entityObjects = this.priceDimensionHelper.getEntityObjects();
            this.entryIdCurrencyIdMap = this.priceDimensionHelper.getEntryIdCurrencyIdMap();
            this.buildPriceSchemesCache(entityObjects, priceObject);
            this.buildSrcCostPriceDataCache();
            this.getCostPriceResult();
            log.info("取价结果为:" + this.resultMap);
            return this.resultMap;
         } else {
            log.error("取价未传入核算组织，或者核算组织下没有启用的账簿");
            return this.resultMap;
         }
      }
   }

   /**
    * Loads enabled schemes for the given price object that cover the requested entity objects,
    * with their entries (cost price, source and destination price numbers). A scheme without an
    * entity object is skipped because it could not be keyed.
    */
   private void buildPriceSchemesCache(Set<String> entityObjects, String priceObject) {
      QFilter schemeFilter = new QFilter("priceobject", "=", priceObject);
      schemeFilter.and("enable", "=", "1");
      schemeFilter.and("entityobject", "in", entityObjects);
      DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme", "entityobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice", schemeFilter.toArray());

      for (DynamicObject dynamicObject : costPriceSchemes) {
         DynamicObject entityobject = dynamicObject.getDynamicObject("entityobject");
         if (entityobject != null) {
            this.priceSchemes.put(entityobject.getString("number"), dynamicObject);
         }
      }

   }

   /**
    * For each entry, finds the scheme for its entity object and tries the scheme's cost prices in
    * entry order. The first cost price that produces at least one non-negative value, while a
    * currency is known for the entry, wins; later ones are not tried. Entries without calorg,
    * without a scheme, or without any matching row get no result.
    */
   private void getCostPriceResult() {
      for (Map.Entry<Object, Map<String, Object>> entryMap : this.params.entrySet()) {
         Object entryId = entryMap.getKey();
         Map<String, Object> paramMap = entryMap.getValue();
         String entityObject = (String)paramMap.get("entityobject");
         Object calOrg = paramMap.get("calorg");
         if (calOrg == null) {
            continue;
         }

         DynamicObject priceScheme = this.priceSchemes.get(entityObject);
         if (priceScheme == null) {
            continue;
         }

         String dimension = priceScheme.getString("pricedimension");
         Set<String> dimensionSet = this.priceDimensionHelper.getPriceDimension(paramMap, dimension);
         DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");

         for (DynamicObject cp : entryentitys) {
            String costPriceNum = cp.getString("costprice");
            // Cost prices that failed to load any source rows have no DataSet under this key and
            // are passed over.
            String srcVars = this.srcPriceVars.get(entityObject + "_" + costPriceNum);
            String srcExp2Dest = this.srcExp2DestVars.get(entityObject + "_" + costPriceNum);
            DataSet srcRowDataSet = this.srcDataSetMap.get(entityObject + "_" + costPriceNum);
            DynamicObject costPrice = this.costPriceMap.get(costPriceNum);
            String srcBillType = costPrice.getString("entry.entityobject.number");
            String priceType = costPrice.getString("entry.type");
            if (srcRowDataSet != null) {
               // Works on a copy so the cached set stays intact for the next entry and the next
               // cost price.
               srcRowDataSet = srcRowDataSet.copy();
               RowMeta rowMeta = srcRowDataSet.getRowMeta();
               if ("cal_recentcost".equals(srcBillType)) {
                  // Recent cost filtering is delegated to the helper, which builds its condition
                  // from the requested dimensions and the columns actually present.
                  QFilter recentCostFilter = this.priceDimensionHelper.getRecentCostFilter(paramMap, dimension, rowMeta);
                  log.info("外部单据分录取即时成本过滤条件：" + recentCostFilter);
                  srcRowDataSet = srcRowDataSet.where(recentCostFilter.toString());
               } else {
                  QFilter dimFilter = null;

                  // Each dimension with a value adds an equality condition, and all are combined
                  // with AND. For example, material 1001 and warehouse 5 give material = 1001 and
                  // warehouse = 5. An empty value is ignored unless the null-to-zero switch
                  // applies.
                  for (String dim : dimensionSet) {
                     Object dimValue = paramMap.get(dim);
                     if (dimValue == null || "".equals(dimValue)) {
                        // an empty long dimension may match 0 or null when the parameter is enabled
                        if (this.get_scm_price_null2zero && paramMap.containsKey(dim) && rowMeta.getField(dim).getDataType() instanceof LongType) {
                           QFilter q = (new QFilter(dim, "=", 0)).or(dim, "=", null);
                           if (dimFilter == null) {
                              dimFilter = q;
                           } else {
                              dimFilter.and(q);
                           }
                        }
                     } else {
                        QFilter q = new QFilter(dim, "=", dimValue);
                        if (dimFilter == null) {
                           dimFilter = q;
                        } else {
                           dimFilter.and(q);
                        }
                     }
                  }

                  // With no usable dimension value, every cached row stays a candidate.
                  if (dimFilter != null) {
                     srcRowDataSet = srcRowDataSet.where(dimFilter.toString());
                  }
               }

               // Emptiness is tested on a copy so srcRowDataSet itself is still unread for the
               // steps below.
               if (!srcRowDataSet.copy().isEmpty()) {
                  if ("A".equals(priceType)) {
                     // Price type A takes the single latest row by book date, with audit date
                     // breaking ties.
                     srcRowDataSet = srcRowDataSet.orderBy("bookdate desc,auditdate desc".split(",")).top(1);
                  } else if ("B".equals(priceType)) {
                     GroupbyDataSet groupbyDataSet;
                     if ("cal_recentcost".equals(srcBillType)) {
                        // Recent cost rows are first summed per cost subelement, then collapsed to
                        // one row, taking the largest quantity and summing cost. For example,
                        // subelement X with qty 10 and cost 30 plus subelement Y with qty 10 and
                        // cost 20 give qty 10 and cost 50.
                        groupbyDataSet = srcRowDataSet.groupBy(new String[]{"costsubelement"}).max("baseunit").sum("recentqty").sum("recentcost");
                        srcRowDataSet = groupbyDataSet.finish();
                        groupbyDataSet = srcRowDataSet.groupBy(new String[0]).max("baseunit").max("recentqty").sum("recentcost");
                        srcRowDataSet = groupbyDataSet.finish();
                     } else {
                        // Other sources are grouped by base unit and sum each source field; with
                        // several base units, several rows remain and only the first is read
                        // below.
                        groupbyDataSet = srcRowDataSet.groupBy(new String[]{"baseunit"});

                        for (String var : srcVars.split(",")) {
                           groupbyDataSet = groupbyDataSet.sum(var);
                        }

                        srcRowDataSet = groupbyDataSet.finish();
                     }
                  }

                  // hasPrice reads a copy, so a row with zero quantity or zero cost is rejected
                  // before any division in the expressions.
                  boolean hasPrice = this.hasPrice(srcRowDataSet.copy());
                  if (hasPrice) {
                     // Keeps the base unit and evaluates each "expression as destField" on the
                     // chosen row.
                     srcRowDataSet = srcRowDataSet.select(("baseunit," + srcExp2Dest).split(","));
                     Row srcRow = srcRowDataSet.next();
                     Map<String, Object> map = new HashMap<>();
                     String[] fields = srcRowDataSet.getRowMeta().getFieldNames();
                     Long unit = 0L;

                     // The base unit becomes "unit". Each other column is cast to BigDecimal and
                     // kept only when it is zero or positive, so a negative price is dropped
                     // rather than returned.
                     for(int i = 0; i < fields.length; ++i) {
                        if ("baseunit".equals(fields[i])) {
                           unit = srcRow.getLong("baseunit");
                        } else if (((BigDecimal)srcRow.get(i)).signum() >= 0) {
                           map.put(fields[i].trim(), srcRow.get(i));
                        }
                     }

                     Object currencyId = this.entryIdCurrencyIdMap.get(entryId);
                     // A result needs at least one kept price and a currency for the entry; break
                     // then ends the search over this scheme's cost prices.
                     if (!map.isEmpty() && currencyId != null) {
                        map.put("currency", currencyId);
                        map.put("unit", unit);
                        this.resultMap.put(entryId, map);
                        break;
                     }
                  }
               }
            }
         }
      }

   }

   private void buildSrcCostPriceDataCache() {
      // The price library must be loaded first, because createSrcDataMap reads it through
      // getSrcVars and getSrcExp2Dest. Cost prices and current periods are likewise read there.
      this.createPriceLibMap();
      this.createCostPriceMap();
      this.createCostAccountCurrentPeriods();
      this.createSrcDataMap();
   }

   /**
    * Same loading as the two-argument overload, but with the price object fixed to "G".
    */
   private void buildPriceSchemesCache(Set<String> entityObjects) {
      QFilter schemeFilter = new QFilter("priceobject", "=", "G");
      schemeFilter.and("enable", "=", "1");
      schemeFilter.and("entityobject", "in", entityObjects);
      DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme", "entityobject,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice", schemeFilter.toArray());

      for (DynamicObject dynamicObject : costPriceSchemes) {
         DynamicObject entityobject = dynamicObject.getDynamicObject("entityobject");
         if (entityobject != null) {
            this.priceSchemes.put(entityobject.getString("number"), dynamicObject);
         }
      }

   }

   /**
    * Builds the extra select fragments from the divide-basis and calculation-dimension settings,
    * leaving out dimensions that every select list already names. A setting dimension d becomes
    * ",d" for balances, and for cost records either ",entryName.d as d" when d is an entry field
    * of cal_costrecord_subentity or ",d" otherwise.
    */
   public CostPrice4SCMHelper() {
      String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
      String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
      String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
      MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
      // Dimensions fixed in selectFields; adding them again would duplicate columns.
      List<String> calDimList = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));

      for (String dim : calRealDims) {
         if (!calDimList.contains(dim)) {
            this.cal_balance_ex.append(",");
            this.cal_balance_ex.append(dim);
            IDataEntityProperty dataEntity = billDataEntity.findProperty(dim);
            if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
               this.cal_costrecord_ex.append(",");
               this.cal_costrecord_ex.append(dataEntity.getParent().getName());
               this.cal_costrecord_ex.append(".");
               this.cal_costrecord_ex.append(dim);
               this.cal_costrecord_ex.append(" as ");
               this.cal_costrecord_ex.append(dim);
            } else {
               this.cal_costrecord_ex.append(",");
               this.cal_costrecord_ex.append(dim);
            }
         }
      }

   }

   /**
    * Resolves each cost account's current period, drops accounts without one, and loads the period
    * types needed to find earlier periods of the same calendar.
    */
   private void createCostAccountCurrentPeriods() {
      this.currentPeriodMap = PeriodHelper.getCurrentPeriods(this.costAccountIds);
      Set<Long> periodIds = new HashSet<>(16);
      Set<Long> removeKeySet = new HashSet<>(16);

      for (Map.Entry<Long, DynamicObject> mapEntry : this.currentPeriodMap.entrySet()) {
         DynamicObject period = mapEntry.getValue();
         Long currentCostaccountId = mapEntry.getKey();
         if (period == null) {
            removeKeySet.add(currentCostaccountId);
         } else {
            periodIds.add(period.getLong("id"));
         }
      }

      // Removal happens after the loop because removing while iterating the entry set would throw
      // ConcurrentModificationException.
      for (Long removeKey : removeKeySet) {
         this.currentPeriodMap.remove(removeKey);
      }

      // With no remaining periods the "in" filter is empty, and the type map simply stays
      // unfilled.
      DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,periodtype", (new QFilter("id", "in", periodIds)).toArray(), (String)null);
      // Closes the DataSet in every case; a close failure during an exception is attached as
      // suppressed so the original error is the one thrown.
      Throwable primaryError = null;

      try {
         for (Row row : ds) {
            Long id = row.getLong("id");
            Long periodType = row.getLong("periodtype");
            this.currentPeriodTypeMap.put(id, periodType);
         }
      } catch (Throwable e) {
         primaryError = e;
         throw e;
      } finally {
         if (ds != null) {
            if (primaryError != null) {
               try {
                  ds.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               ds.close();
            }
         }

      }

   }

   /**
    * For every scheme entry, records the source field list and select expressions, builds the
    * source filter, runs the query suited to the source bill type, and caches a non-empty result.
    * Any query failure is turned into a business exception that points the user to the price
    * configuration.
    */
   private void createSrcDataMap() {
      for (DynamicObject priceScheme : this.priceSchemes.values()) {
         String entityObject = priceScheme.getDynamicObject("entityobject").getString("number");
         String priceDimension = priceScheme.getString("pricedimension");
         DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
         if (entryentitys != null && entryentitys.size() > 0) {
            for (DynamicObject dynamicObject : entryentitys) {
               String costPriceNum = dynamicObject.getString("costprice");
               DynamicObject costPrice = this.costPriceMap.get(costPriceNum);
               String priceType = costPrice.getString("entry.type");
               String billfilter = costPrice.getString("entry.billfilter_tag");
               String srcBillType = costPrice.getString("entry.entityobject.number");
               String srcPrices = dynamicObject.getString("srcprice");
               String destPrices = dynamicObject.getString("destprice");
               String srcVars = this.getSrcVars(srcPrices);
               String srcExp2Dest = this.getSrcExp2Dest(srcPrices, destPrices);
               this.srcPriceVars.put(entityObject + "_" + costPriceNum, srcVars);
               this.srcExp2DestVars.put(entityObject + "_" + costPriceNum, srcExp2Dest);
               // Starts from an always-true condition so every later and() call can extend the
               // same filter.
               QFilter q = QFilter.of("1=1");
               q.and(this.getBillFilter(srcBillType, billfilter));
               if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
                  // Price type A picks one latest row per entry, so rows with zero unit cost are
                  // excluded up front rather than chosen and then rejected.
                  if ("A".equals(priceType)) {
                     q.and("entry.unitactualcost", "!=", 0);
                  }

                  // Without materials a cost record query would be unbounded, so this cost price
                  // gets no cached data.
                  if (this.materialIds.isEmpty()) {
                     continue;
                  }

                  q.and("entry.material", "in", this.materialIds);
               }

               if (("cal_recentcost".equals(srcBillType) || "cal_balance".equals(srcBillType)) && !this.materialIds.isEmpty()) {
                  q.and("material", "in", this.materialIds);
               }

               if ("cal_recentcost".equals(srcBillType) && !this.costAccountIds.isEmpty()) {
                  q.and("costaccount", "in", this.costAccountIds);
               }

               Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);
               // Storage organisation filtering applies only when the switch is on, organisations
               // were requested, the scheme dimension is B or C, and the source entity actually
               // has a storageorgunit field.
               if (invOrgSplit && this.storageorgunitIds != null && this.storageorgunitIds.size() > 0 && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
                  log.info("取价库存组织过滤" + srcBillType + this.storageorgunitIds);
                  DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(srcBillType).getProperties();
                  String invOrgKey = "storageorgunit";
                  if (properties.containsKey(invOrgKey)) {
                     q.and(new QFilter("storageorgunit", "in", this.storageorgunitIds));
                  }
               }

               DataSet srcDataSet = null;

               try {
                  // Balance sources join two parts. Rows whose validity spans the current period
                  // (from getEndBalanceFilter) contribute their end values as opening values with
                  // zero inflow. Rows of the current period contribute opening and inflow. After
                  // regrouping, rows where all four amounts are zero are dropped.
                  if ("cal_balance".equals(srcBillType)) {
                     if (this.isNewBalance) {
                        String balSelectField = CalBalanceModelHelper.getDimFields(false) + ",calorg,baseunit,calrange";
                        String[] groupFields = (balSelectField + ",bookdate,auditdate").split(",");
                        QFilter qend = q.copy().and(this.getEndBalanceFilter());
                        // In the uncompressed model, quantities take max within each group while
                        // costs are summed, before the two parts are unioned and summed again.
                        DataSet endDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qend)).select(balSelectField + ",0 as bookdate,0 as auditdate,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost").groupBy(groupFields).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
                        DataSet beginDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null, Collections.singletonList(qbegin)).select(balSelectField + ",0 as bookdate,0 as auditdate,actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost").groupBy(groupFields).max("periodbeginqty").max("periodinqty").sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        srcDataSet = endDataSet.union(beginDataSet).groupBy(groupFields).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                     } else {
                        QFilter qend = q.copy().and(this.getEndBalanceFilter());
                        log.info("取价查询结存余额表过滤条件为:" + qend);
                        // The "_base" select list sets book and audit dates to 0, so both parts
                        // carry the same columns for the union and the regrouping.
                        DataSet endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillType, this.selectFields(srcBillType + "_base") + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost", qend.toArray(), (String)null);
                        QFilter qbegin = q.copy().and(this.getBeginBalanceFilter());
                        log.info("取价查询期初余额表过滤条件为:" + qbegin);
                        DataSet beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillType, this.selectFields(srcBillType + "_base") + ",periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost", qbegin.toArray(), (String)null);
                        srcDataSet = endDataSet.union(beginDataSet).groupBy(this.selectFields(srcBillType).split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish().where("periodbeginactualcost <> 0 or periodbeginqty <> 0  or periodinqty <> 0 or periodinactualcost <> 0");
                     }
                  } else if ("cal_recentcost".equals(srcBillType)) {
                     log.info("取价查询即时成本表过滤条件为:" + q);
                     // Recent cost is read directly, with the source fields appended to the
                     // dimension columns.
                     srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost", srcBillType, this.selectFields(srcBillType) + "," + srcVars, q.toArray(), (String)null);
                  } else if ("cal_costrecord".equals(srcBillType) || "cal_costrecord_subentity".equals(srcBillType)) {
                     log.info("取价查询核算成本记录过滤条件为:" + q);
                     // Builds one ORM input per cost account and date slice, then merges all
                     // inputs into a single DataSet through Algo.
                     Integer beforePeriod = costPrice.getInt("entry.beforeperiod");
                     List<QFilter> filters = this.getBeforePeriodFilters(beforePeriod, priceType, q);
                     List<OrmInput> ormInputs = new ArrayList<>(16);

                     for (QFilter filter1 : filters) {
                        OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", srcBillType, this.selectFields(srcBillType) + "," + srcVars, filter1.toArray());
                        ormInputs.add(input);
                     }

                     // With no current periods there are no inputs, srcDataSet stays null, and
                     // nothing is cached for this cost price.
                     if (!ormInputs.isEmpty()) {
                        srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                     }
                  }
               } catch (Exception e) {
                  log.error("CostPrice4SCMHelper createSrcDataMap", e);
                  String msg = String.format(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项\r\n %1$s", "CostPriceHelper_0", "fi-cal-business", new Object[0]), this.getErrorMsg(e));
                  throw new KDBizException(msg);
               }

               // A copy is stored so the emptiness check does not consume the cached set.
               if (srcDataSet != null && !srcDataSet.copy().isEmpty()) {
                  DataSet copy = srcDataSet.copy();
                  this.srcDataSetMap.put(entityObject + "_" + costPriceNum, copy);
               }
            }
         }
      }

   }

   /**
    * Builds the book date window for each cost account from its current period and the cost price
    * settings. Each date slice is combined with the account and the base filter, and all are
    * returned together.
    */
   private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType, QFilter q) {
      List<QFilter> filters = new ArrayList<>(16);

      for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
         Long costAccountId = entryMap.getKey();
         DynamicObject currentPeriod = entryMap.getValue();
         QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
         Date startDate = null;
         Date endDate = null;
         if (beforePeriod == 0) {
            // With beforePeriod 0, type B covers exactly the current period. Other types cover one
            // year ending at the latest request book date, or at the period end when none was
            // given.
            if ("B".equals(priceType)) {
               startDate = currentPeriod.getDate("begindate");
               endDate = currentPeriod.getDate("enddate");
            } else {
               endDate = currentPeriod.getDate("enddate");
               if (this.maxBookDate != null) {
                  endDate = this.maxBookDate;
               }

               // one year back from the end date
               Calendar calendar = Calendar.getInstance();
               calendar.setTime(endDate);
               calendar.add(Calendar.YEAR, -1);
               startDate = calendar.getTime();
            }
         } else if (beforePeriod > 0) {
            // For n earlier periods, listed newest first, the window ends at the most recent
            // earlier period's end and starts at the n-th one's begin, or at the oldest one when
            // fewer exist. For example, with current period 6 and n = 3, it runs from the begin of
            // period 3 to the end of period 5.
            DynamicObjectCollection beforePeriods = this.getCurrentPeriodBeforePeriod(currentPeriod);
            if (beforePeriod != null && beforePeriods.size() > 0) {
               endDate = beforePeriods.get(0).getDate("enddate");
               int size = beforePeriods.size();
               if (size >= beforePeriod) {
                  startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
               } else {
                  startDate = beforePeriods.get(size - 1).getDate("begindate");
               }
            }
         }

         // DateUtils splits the window into several filters on bookdate, and each gets the account
         // and the base condition so every OrmInput is self-contained.
         List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");

         for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
            costAccountBookdatefilter.and(qFilter);
            costAccountBookdatefilter.and(q);
         }

         filters.addAll(costAccountBookdatefilters);
      }

      return filters;
   }

   /**
    * ORs together, per cost account, rows of exactly the current period, coded as year * 100 +
    * number. This ordering puts period 12 of one year before period 1 of the next. It returns null
    * when no account has a current period.
    */
   private QFilter getBeginBalanceFilter() {
      QFilter q = null;

      for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
         QFilter qFilter = new QFilter("costaccount", "=", entryMap.getKey());
         DynamicObject period = entryMap.getValue();
         int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
         qFilter.and("period", "=", periodnumber);
         if (q == null) {
            q = qFilter;
         } else {
            q.or(qFilter);
         }
      }

      return q;
   }

   /**
    * Matches balance rows that started before the current period and remain valid after it,
    * meaning their end values are still the balance for the current period.
    */
   private QFilter getEndBalanceFilter() {
      QFilter q = null;

      for (Map.Entry<Long, DynamicObject> entryMap : this.currentPeriodMap.entrySet()) {
         QFilter qFilter = new QFilter("costaccount", "=", entryMap.getKey());
         DynamicObject period = entryMap.getValue();
         int periodnumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
         qFilter.and("period", "<", periodnumber);
         qFilter.and("endperiod", ">", periodnumber);
         if (q == null) {
            q = qFilter;
         } else {
            q.or(qFilter);
         }
      }

      return q;
   }

   /**
    * Used in the business exception thrown when source loading fails.
    */
   public String getErrorMsg(Exception e) {
      return CommonUtils.getLogMessage(e);
   }

   /**
    * Collects every cost price number referenced by the loaded schemes and queries their entry
    * rows, keyed by price number.
    */
   private void createCostPriceMap() {
      Set<String> costPriceNumList = new HashSet<>(16);

      for (DynamicObject priceScheme : this.priceSchemes.values()) {
         DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
         if (entryentitys != null && entryentitys.size() > 0) {
            for (DynamicObject dynamicObject : entryentitys) {
               String costPriceNum = dynamicObject.getString("costprice");
               costPriceNumList.add(costPriceNum);
            }
         }
      }

      QFilter costPriceFilter = new QFilter("entry.pricenum", "in", costPriceNumList);
      DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin,entry.beforeperiod, entry.type", costPriceFilter.toArray());

      for (DynamicObject costPrice : costPrices) {
         String costPriceNum = costPrice.getString("entry.pricenum");
         this.costPriceMap.put(costPriceNum, costPrice);
      }

   }

   private void createPriceLibMap() {
      // The price library is read from the cache by its fixed id; its entries are keyed by price
      // number for the expression builders.
      DynamicObject priceLib = BusinessDataServiceHelper.loadSingleFromCache(CAL_PRICELIB_PAGEID, "cal_pricelib");
      DynamicObjectCollection entrys = priceLib.getDynamicObjectCollection("entry");

      for (DynamicObject dynamicObject : entrys) {
         this.priceLibMap.put(dynamicObject.getString("pricenum"), dynamicObject);
      }

   }

   /**
    * Returns the non-adjusting periods of the same period type that come before the current one
    * (same year with a lower number, or any earlier year), newest first. Results are cached per
    * current period id.
    */
   private DynamicObjectCollection getCurrentPeriodBeforePeriod(DynamicObject currentPeriod) {
      Long currentPeriodId = currentPeriod.getLong("id");
      DynamicObjectCollection cols = this.beforePeriodCols.get(currentPeriodId);
      if (cols != null) {
         return cols;
      } else {
         QFilter filterType = new QFilter("periodtype", "=", this.currentPeriodTypeMap.get(currentPeriodId));
         QFilter filterYear = new QFilter("periodyear", "=", currentPeriod.getInt("periodyear"));
         QFilter filterNum = new QFilter("periodnumber", "<", currentPeriod.getInt("periodnumber"));
         QFilter pfilter = filterYear.and(filterNum);
         QFilter pYear = new QFilter("periodyear", "<", currentPeriod.getInt("periodyear"));
         pfilter.or(pYear);
         QFilter q = new QFilter("isadjustperiod", "=", false);
         cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[]{filterType, pfilter, q}, "periodyear desc, periodnumber desc");
         this.beforePeriodCols.put(currentPeriodId, cols);
         return cols;
      }
   }

   /**
    * Reads only the first row and returns false if any present quantity or cost is zero. For
    * balances with both opening and inflow columns, their sums are tested instead. For example,
    * opening qty 5 with inflow -5 sums to 0 and yields false. An empty set yields false.
    */
   private boolean hasPrice(DataSet copy) {
      if (copy.hasNext()) {
         List<String> fieldNames = Arrays.asList(copy.getRowMeta().getFieldNames());
         Row srcRow = copy.next();
         return (!fieldNames.contains("entry.baseqty") || srcRow.getBigDecimal("entry.baseqty").compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("periodbeginqty") || fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("periodbeginqty") || !fieldNames.contains("periodinqty") || srcRow.getBigDecimal("periodbeginqty").add(srcRow.getBigDecimal("periodinqty")).compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("periodbeginactualcost") || fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("periodbeginactualcost") || !fieldNames.contains("periodinactualcost") || srcRow.getBigDecimal("periodbeginactualcost").add(srcRow.getBigDecimal("periodinactualcost")).compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("entry.unitactualcost") || srcRow.getBigDecimal("entry.unitactualcost").compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("entry.actualcost") || srcRow.getBigDecimal("entry.actualcost").compareTo(BigDecimal.ZERO) != 0) && (!fieldNames.contains("recentqty") || srcRow.getBigDecimal("recentqty").compareTo(BigDecimal.ZERO) != 0);
      } else {
         return false;
      }
   }

   /**
    * Turns the cost price's stored JSON filter into a QFilter against the source bill metadata; an
    * empty filter string gives null.
    */
   private QFilter getBillFilter(String billType, String billfilter) {
      QFilter q = null;
      if (StringUtils.isNotEmpty(billfilter)) {
         FilterCondition filterCondition = SerializationUtils.fromJsonString(billfilter, FilterCondition.class);
         MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
         FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
         filterBuilder.buildFilter();
         q = filterBuilder.getQFilter();
      }

      return q;
   }

   /**
    * Pairs the i-th source price number with the i-th destination price number and builds
    * "sourceExpression as destField", joined by commas. An empty source list returns an empty
    * string.
    */
   private String getSrcExp2Dest(String srcPrice, String destPrice) {
      List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrice.split(",")));
      srcNumbers.remove("");
      List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrice.split(",")));
      destNumbers.remove("");
      int n = srcNumbers.size();
      StringBuilder result = new StringBuilder();

      for(int i = 0; i < n; ++i) {
         DynamicObject srcPrices = this.priceLibMap.get(srcNumbers.get(i));
         DynamicObject destPrices = this.priceLibMap.get(destNumbers.get(i));
         String srcEntityObject = String.valueOf(srcPrices.getDynamicObject("entityobject").getPkValue());
         boolean isDetail = srcPrices.getBoolean("isdetail");
         // Detail prices on cost records take their field metadata from the detail entity, so
         // entry fields are resolved against it.
         if (isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))) {
            srcEntityObject = "cal_costrecord_detail";
         }

         String srcPriceExp = srcPrices.getString("priceexp_tag");
         String destPriceExp = destPrices.getString("priceexp_tag");
         result.append(this.getRealExp(srcEntityObject, srcPriceExp));
         result.append(" as ");
         result.append(destPriceExp);
         result.append(",");
      }

      if (result.length() > 0) {
         return result.substring(0, result.length() - 1);
      } else {
         return "";
      }
   }

   /**
    * Lists the fields that the source expressions read, without duplicates, with entry fields
    * prefixed by their entry name. The entity object of the first price number is used for all of
    * them. With no source prices it falls back to entry.unitactualcost.
    */
   private String getSrcVars(String srcPrice) {
      Set<String> result = new HashSet<>();
      if (StringUtils.isNotEmpty(srcPrice)) {
         List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrice.split(",")));
         srcNumbers.remove("");
         DynamicObject price = this.priceLibMap.get(srcNumbers.get(0));
         String srcEntityObject = String.valueOf(price.getDynamicObject("entityobject").getPkValue());
         boolean isDetail = price.getBoolean("isdetail");
         if (isDetail && ("cal_costrecord".equals(srcEntityObject) || "cal_costrecord_subentity".equals(srcEntityObject))) {
            srcEntityObject = "cal_costrecord_detail";
         }

         for (String priceNum : srcNumbers) {
            price = this.priceLibMap.get(priceNum);
            String srcPriceExp = price.getString("priceexp_tag");
            if (!"".equals(srcPriceExp)) {
               result.addAll(Arrays.asList(this.getRealVars(srcEntityObject, srcPriceExp).split(",")));
            }
         }
      } else {
         result.add("entry.unitactualcost");
      }

      return String.join(",", result);
   }

   /**
    * Splits the expression on arithmetic operators and parentheses and returns its operands,
    * prefixing each entry field with its entry name. For example, "actualcost/baseqty" with both
    * in an entry named entry gives "entry.actualcost,entry.baseqty". Operands the metadata does
    * not know, such as numbers, are kept as written.
    */
   private String getRealVars(String entityObject, String priceExp) {
      StringBuilder varStr = new StringBuilder();
      String op = "[\\+\\-\\*\\/\\(\\)]";
      String[] vars = priceExp.split(op);
      MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);

      for (String var : vars) {
         var = var.trim();
         if (!var.equals("")) {
            IDataEntityProperty dataEntity = billDataEntity.findProperty(var);
            if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
               varStr.append(dataEntity.getParent().getName());
               varStr.append(".");
               varStr.append(var);
               varStr.append(",");
            } else {
               varStr.append(var);
               varStr.append(",");
            }
         }
      }

      return varStr.substring(0, varStr.length() - 1);
   }

   /**
    * For balances, the stored expression is replaced by a fixed average cost that returns 0 when
    * the quantity is 0, and includes inflow when the expression mentions periodinqty. For other
    * sources, each entry-field operand is prefixed in place, so "actualcost/baseqty" becomes
    * "entry.actualcost/entry.baseqty".
    */
   private String getRealExp(String entityObject, String priceExp) {
      if ("cal_balance".equals(entityObject)) {
         if (priceExp.contains("periodinqty")) {
            priceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
         } else {
            priceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
         }
      } else {
         String op = "[\\+\\-\\*\\/\\(\\)]";
         // matches the variable as a whole operand of the expression
         String reg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";
         // Operands come from splitting on the same operator set that the boundary pattern uses,
         // so each replacement targets a whole operand.
         String[] vars = priceExp.split(op);
         MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(entityObject);

         for (String var : vars) {
            if (!var.equals("")) {
               IDataEntityProperty dataEntity = billDataEntity.findProperty(var.trim());
               if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
                  priceExp = priceExp.replaceAll(reg.replace("aa", var), dataEntity.getParent().getName() + "." + var.trim());
               }
            }
         }
      }

      return priceExp;
   }

   /**
    * Returns the column list for a source key. Cost record fields are aliased to the balance names
    * so the dimension filters in getCostPriceResult work on every source. The "_base", "_end" and
    * "_begin" forms fix book and audit dates at 0 for balance unions. Any other key gives an empty
    * string.
    */
   private String selectFields(String s) {
      String resultStr = "";
      switch(s) {
      case "cal_balance":
         resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + this.cal_balance_ex;
         break;
      case "cal_balance_base":
         resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + this.cal_balance_ex;
         break;
      case "cal_balance_end":
         resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + this.cal_balance_ex + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty";
         break;
      case "cal_balance_begin":
         resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + this.cal_balance_ex + ",periodbeginactualcost,periodbeginqty";
         break;
      case "cal_recentcost":
         resultStr = "calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,costelement,costsubelement,0 as bookdate,0 as auditdate" + this.cal_balance_ex;
         break;
      case "cal_costrecord":
      case "cal_costrecord_subentity":
         // detailid carries the cost record entry id, and the extra dimensions are appended with
         // their entry aliases.
         resultStr = "entry.id as detailid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.baseunit as baseunit,entry.owner as owner, storageorgunit as storageorgunit, entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate" + this.cal_costrecord_ex.toString();
         break;
      case "cal_costrecord_price":
         resultStr = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";
         break;
      case "base":
         resultStr = "detailid,calorg,costaccount,material,calrange,baseunit,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + this.cal_balance_ex.toString();
         break;
      default:
         break;
      }

      return resultStr;
   }
}
