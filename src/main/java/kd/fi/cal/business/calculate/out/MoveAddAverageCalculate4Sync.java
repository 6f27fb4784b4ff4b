package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 移动加权平均即时核算（审核同步、成本调整单、初始核算单、物料工作流）。
 * <p>
 * 结存取自最近结转成本 cal_recentcost（按成本账簿、物料、核算范围或划分依据、核算维度、成本子要素）；
 * 单据按审核日期、出入库、单号、分录序号依次核算：入库取成组成本、同步取价、单据成本，出库取成组成本、
 * 单据成本或结存单价；结存单价不可用（零单价、负单价、超结存出库）时按取价配置取价。
 * 有错误时不落库，错误逐条返回：{业务单据id, 错误信息, 单据编号, 物料编码, 成本账簿, 单据id, 分录id, 物料}。
 * 预核算（setPreCal）只取异常单价，不落库。
 */
public class MoveAddAverageCalculate4Sync {
    private static final Log logger = LogFactory.getLog(MoveAddAverageCalculate4Sync.class);
    private static final BigDecimal MINUS_ONE = BigDecimal.ONE.negate();

    private final String entityName;
    private final Long[] billIds;
    private final Long[] billEntryIds;
    private final String opType;
    private String auditType;
    private String bizBillEntity;
    private boolean preCal = false;
    private boolean enableStd = false;
    private final String[] totalKey;

    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);
    private final Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4ZeroPrice = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativePrice = new HashMap<>(16);
    private Map<Long, CostPriceResultInfo> billCostPriceMap4NegativeQty = new HashMap<>(16);
    private Set<Long> hasGetZeroPriceEntryIds = new HashSet<>(16);
    private Set<Long> hasGetNegPriceEntryIds = new HashSet<>(16);

    private final Map<Long, Boolean> calByElementMap = new HashMap<>(4);
    private final Map<Long, String> costAcctNameMap = new HashMap<>(4);
    private final Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
    private final Map<Long, Boolean> calRangeHasEntry = new HashMap<>(4);

    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, String auditType) {
        this(billIds, (Long[]) null, entityName, opType);
        this.auditType = auditType;
    }

    public MoveAddAverageCalculate4Sync(Long[] billIds, String entityName, String opType, long costAccId) {
        this(billIds, (Long[]) null, entityName, opType);
        DynamicObject costAcc = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablestandardcost",
                new QFilter("id", "=", costAccId).toArray());
        this.enableStd = costAcc != null && costAcc.getBoolean("enablestandardcost");
    }

    public MoveAddAverageCalculate4Sync(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        this.billIds = billIds;
        this.billEntryIds = billEntryIds;
        this.entityName = entityName;
        this.opType = opType;
        String keys = CommonUtils.trimComma(CommonSettingHelper.getDivideBasisStr()) + ","
                + CommonUtils.trimComma(CommonSettingHelper.getCalDimensionStr());
        this.totalKey = CommonUtils.trimComma(keys).split(",");
        if (isCostRecord()) {
            for (DynamicObject bizType : CommonSettingHelper.getSettingObj().getDynamicObjectCollection("zeroinoutbiztype")) {
                zeroInOutBizTypeIds.add(bizType.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
    }

    /**
     * 核算前准备：查询参与移动加权核算的单据分录（每个成本子要素明细一行），缓存成组成本和入库同步取价
     */
    public DataSet beforeCalculate() {
        String main = isCostRecord() ? "cal_costrecord_subentity" : isCostAdjust() ? "cal_costadjust_subentity" : entityName;
        String entry = isCostRecord() ? "entry" : "entryentity";
        QFilter q = new QFilter("id", "in", billIds);
        q.and(entry + ".accounttype", "=", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
        if (isCostRecord()) {
            q.and("isinitbill", "=", Boolean.FALSE);
            q.and("issplitcreate", "=", Boolean.FALSE);
            q.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            q.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            if ("0".equals(opType) && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                q.and("entry.iscalculated", "=", Boolean.TRUE);
            }
        } else if (isCostAdjust()) {
            q.and("isupdatecost", "=", Boolean.TRUE);
        } else if (!"cal_initbill".equals(entityName)) {
            return null;
        }
        if (billEntryIds != null) {
            q.and(entry + ".id", "in", billEntryIds);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), main, getSelects(main, entry), q.toArray(), null);
        if (isCostRecord() && !dataSet.isEmpty()) {
            cacheBillGroup(dataSet.copy());
            if ("1".equals(opType)) {
                cacheCostPrice(dataSet.copy());
            }
        }
        return dataSet;
    }

    /**
     * 核算：返回错误的单据信息，无错误返回null；无错误且非预核算时回写单据成本、最近结转成本和尾差调整单
     */
    public Collection<Object[]> doCalculate(DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }
        Map<Long, Line> lines = new LinkedHashMap<>(16);
        for (Row row : dataSet) {
            Line line = lines.computeIfAbsent(row.getLong("eid"), k -> new Line(row));
            line.addDetail(row);
        }
        if (lines.isEmpty()) {
            return null;
        }
        List<Line> list = new ArrayList<>(lines.values());
        list.sort(Comparator.comparing((Line l) -> l.auditDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(l -> l.in ? 1 : 0).thenComparing(l -> l.billNo).thenComparingInt(l -> l.seq));
        Map<String, Bal> bals = loadRecentCost(list);
        Map<String, Object[]> errors = new LinkedHashMap<>(16);
        List<Line> tails = new ArrayList<>(4);
        for (Line line : list) {
            String error = calculateLine(line, bals);
            if (error != null) {
                String msg = String.format(error, line.materialNum, line.materialName, getCostAcctNameMsg(line.costAccount));
                errors.put(line.key, new Object[]{line.bizBillId, msg, line.billNo, line.materialNum, line.costAccount,
                        line.billId, line.eid, line.material});
            } else if (!line.noTail && isZeroQtyWithCost(line, bals)) {
                tails.add(line);
            }
        }
        if (!errors.isEmpty()) {
            return new ArrayList<>(errors.values());
        }
        if (!preCal) {
            writeCostRecord(list);
            writeTailAdjust(tails, bals);
            writeRecentCost(bals);
        }
        return null;
    }

    /**
     * 计算一行分录的成本并更新结存，返回错误信息格式串（%1$s 物料编码，%2$s 物料名称，%3$s 成本账簿）
     */
    private String calculateLine(Line line, Map<String, Bal> bals) {
        BigDecimal op = "0".equals(opType) ? MINUS_ONE : BigDecimal.ONE;
        BigDecimal dir = line.in ? BigDecimal.ONE : MINUS_ONE;
        List<Bal> lineBals = new ArrayList<>(line.details.size());
        for (Detail d : line.details) {
            lineBals.add(bals.computeIfAbsent(line.key + "," + d.subElement, k -> new Bal(line, d)));
        }
        BigDecimal balQty = lineBals.get(0).qty;
        BigDecimal balCost = BigDecimal.ZERO;
        for (Bal bal : lineBals) {
            balCost = balCost.add(bal.cost);
        }
        BigDecimal qty = line.qty;
        if ("0".equals(opType) || isCostAdjust() || "cal_initbill".equals(entityName)) {
            // 反审核冲回已核算成本；调整单、初始核算单按单据金额
            for (Detail d : line.details) {
                d.newCost = d.billCost;
            }
        } else if (fetchGroupCost(line)) {
            logger.info("成组成本：" + line.eid);
        } else if (line.zeroCost) {
            // 库存事务零成本
            line.source = CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue();
        } else if (line.in) {
            if (!fetchPrice(line, billCostPriceMap.get(line.eid)) && !fetchBillCost(line)) {
                if (line.present || zeroInOutBizTypeIds.contains(line.bizType)) {
                    line.source = CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue();
                } else if ("im_otherinbill".equals(line.bizEntity) && balQty.signum() > 0 && balCost.signum() > 0) {
                    averageCost(line, lineBals, balQty);
                } else {
                    return ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认。建议通过单据录入单价金额或者通过核算配置-成本取价配置单据同步取价，或者采用非即时核算算法：%3$s物料【%1$s（%2$s）】",
                            "MoveAddAverageCalculate4Sync_1", "fi-cal-business", new Object[0]);
                }
            }
        } else if (!fetchBillCost(line)) {
            boolean usable = balQty.signum() > 0 && balCost.signum() > 0;
            if (usable && qty.compareTo(balQty) <= 0) {
                averageCost(line, lineBals, balQty);
            } else if (!fetchAbnormalPrice(line, balQty, balCost)) {
                if (!usable || zeroInOutBizTypeIds.contains(line.bizType)) {
                    if (zeroInOutBizTypeIds.contains(line.bizType)) {
                        line.source = CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue();
                    } else {
                        return ResManager.loadKDString("单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确：%3$s物料【%1$s（%2$s）】",
                                "MoveAddAverageCalculate4Sync_2", "fi-cal-business", new Object[0]);
                    }
                } else {
                    // 允许负结存：超出部分按结存单价
                    averageCost(line, lineBals, balQty);
                }
            }
        }
        for (int i = 0; i < line.details.size(); i++) {
            Detail d = line.details.get(i);
            Bal bal = lineBals.get(i);
            bal.qty = bal.qty.add(qty.multiply(dir).multiply(op));
            bal.cost = bal.cost.add(d.newCost.multiply(dir).multiply(op));
        }
        return null;
    }

    /** 按结存单价计算出库成本，出库数量等于结存数量时带走全部结存金额 */
    private void averageCost(Line line, List<Bal> lineBals, BigDecimal balQty) {
        for (int i = 0; i < line.details.size(); i++) {
            Bal bal = lineBals.get(i);
            line.details.get(i).newCost = line.qty.compareTo(balQty) == 0 ? bal.cost
                    : line.qty.multiply(bal.cost).divide(balQty, line.amtPrecision, RoundingMode.HALF_UP);
        }
        line.source = CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue();
    }

    /** 成组成本：按要素核算时按成本子要素取，否则取各成本项之和，记在第一行明细上 */
    private boolean fetchGroupCost(Line line) {
        String prefix = line.costAccount + "|" + line.calEntryId + "|";
        if (Boolean.TRUE.equals(calByElementMap.get(line.costAccount))) {
            boolean found = false;
            for (Detail d : line.details) {
                BigDecimal cost = billGroupMap.get(prefix + d.subElement);
                if (cost != null) {
                    d.newCost = cost.abs().multiply(BigDecimal.valueOf(line.qty.signum()));
                    found = true;
                }
            }
            if (found) {
                line.source = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
            }
            return found;
        }
        BigDecimal total = null;
        for (String item : new String[]{"materialcost", "fee", "processcost", "manufacturecost", "resource"}) {
            BigDecimal cost = billGroupMap.get(prefix + item);
            if (cost != null) {
                total = (total == null ? BigDecimal.ZERO : total).add(cost.abs());
                line.groupItems.put(item, cost.abs().multiply(BigDecimal.valueOf(line.qty.signum())));
            }
        }
        if (total == null) {
            return false;
        }
        for (Detail d : line.details) {
            d.newCost = BigDecimal.ZERO;
        }
        line.details.get(0).newCost = total.multiply(BigDecimal.valueOf(line.qty.signum()));
        line.source = CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue();
        return true;
    }

    /** 按取价结果的成本子要素单价计算成本 */
    private boolean fetchPrice(Line line, CostPriceResultInfo result) {
        if (result == null) {
            return false;
        }
        boolean found = false;
        for (Detail d : line.details) {
            BigDecimal price = result.getCostSubElementUnitcostMap().get(d.subElement);
            d.newCost = price == null ? BigDecimal.ZERO : line.qty.multiply(price).setScale(line.amtPrecision, RoundingMode.HALF_UP);
            found |= d.newCost.signum() != 0;
        }
        if (found) {
            line.source = CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue();
        }
        return found;
    }

    /** 单据成本（单据指定的金额） */
    private boolean fetchBillCost(Line line) {
        boolean found = false;
        for (Detail d : line.details) {
            d.newCost = d.billCost;
            found |= d.billCost.signum() != 0;
        }
        if (found) {
            line.source = CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue();
            line.billCostOnly = true;
        }
        return found;
    }

    /** 零单价、负单价、超结存出库时按取价配置取价，取过的分录不再重复取 */
    private boolean fetchAbnormalPrice(Line line, BigDecimal balQty, BigDecimal balCost) {
        Map<Long, CostPriceResultInfo> map;
        Set<Long> fetched;
        if (balQty.signum() > 0 && balCost.signum() > 0) {
            map = billCostPriceMap4NegativeQty;
            fetched = hasGetNegPriceEntryIds;
        } else {
            map = balCost.signum() < 0 ? billCostPriceMap4NegativePrice : billCostPriceMap4ZeroPrice;
            fetched = balCost.signum() < 0 ? hasGetNegPriceEntryIds : hasGetZeroPriceEntryIds;
        }
        if (!map.containsKey(line.eid) && fetched.add(line.eid)) {
            CostPriceResultInfo result = queryPrice(line.bizEntity, java.util.Collections.singletonList(line.eid)).get(line.eid);
            if (result != null) {
                map.put(line.eid, result);
            }
        }
        return fetchPrice(line, map.get(line.eid));
    }

    private Map<Long, CostPriceResultInfo> queryPrice(String bizEntity, List<Long> entryIds) {
        Map<Long, CostPriceResultInfo> results = new HashMap<>(entryIds.size());
        QFilter filter = new QFilter("priceobject", "=", "C");
        filter.and("entityobject", "=", bizEntity == null ? bizBillEntity : bizEntity);
        CostPriceResultInfo[] infos = new CostPrice4Others().getPrice4MoveAddAverage(entryIds, filter, billIds);
        if (infos != null) {
            for (CostPriceResultInfo info : infos) {
                if (info.isDetail() && info.isSuccess()) {
                    results.put(info.getEntryId(), info);
                }
            }
        }
        return results;
    }

    private boolean isZeroQtyWithCost(Line line, Map<String, Bal> bals) {
        for (Detail d : line.details) {
            Bal bal = bals.get(line.key + "," + d.subElement);
            if (bal.qty.signum() == 0 && bal.cost.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    private void cacheBillGroup(DataSet dataSet) {
        Map<String, Set<Long>> accountEntryIds = new HashMap<>(4);
        for (Row row : dataSet) {
            accountEntryIds.computeIfAbsent(row.getLong("costaccount") + "|" + row.getLong("period"), k -> new HashSet<>())
                    .add(row.getLong("calentryid"));
        }
        for (Map.Entry<String, Set<Long>> e : accountEntryIds.entrySet()) {
            String[] keys = e.getKey().split("\\|");
            billGroupMap.putAll(GroupRelationCostCalculator.calculateCost(keys[0], Long.parseLong(keys[1]), e.getValue()));
        }
        logger.info("成组关系获取：" + billGroupMap);
    }

    /** 入库分录按业务单据的取价配置同步取价 */
    private void cacheCostPrice(DataSet dataSet) {
        Map<String, Set<Long>> entityEntryIds = new HashMap<>(4);
        for (Row row : dataSet) {
            if ("0".equals(row.getString("queuetype"))) {
                entityEntryIds.computeIfAbsent(row.getString("bizentityobject"), k -> new HashSet<>()).add(row.getLong("eid"));
            }
        }
        for (Map.Entry<String, Set<Long>> e : entityEntryIds.entrySet()) {
            billCostPriceMap.putAll(queryPrice(e.getKey(), new ArrayList<>(e.getValue())));
        }
    }

    /** 读取参与核算的结存：最近结转成本按维度键（不含成本子要素）+ 成本子要素 */
    private Map<String, Bal> loadRecentCost(List<Line> lines) {
        Set<Long> accounts = new HashSet<>(4);
        Set<Long> materials = new HashSet<>(16);
        Set<String> keyFieldSets = new HashSet<>(4);
        for (Line line : lines) {
            accounts.add(line.costAccount);
            materials.add(line.material);
            keyFieldSets.add(String.join(",", line.keyFields));
        }
        QFilter q = new QFilter("costaccount", "in", accounts).and(new QFilter("material", "in", materials));
        Map<String, Bal> bals = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_recentcost",
                "id,costaccount,material,calrange,costsubelement,recentqty,recentcost," + String.join(",", totalKey),
                q.toArray(), null)) {
            for (Row row : ds) {
                for (String fields : keyFieldSets) {
                    String key = buildKey(row, fields.split(",")) + "," + row.getLong("costsubelement");
                    Bal bal = new Bal(row.getLong("id"), nvl(row.getBigDecimal("recentqty")), nvl(row.getBigDecimal("recentcost")));
                    bals.putIfAbsent(key, bal);
                }
            }
        }
        return bals;
    }

    private void writeCostRecord(List<Line> lines) {
        if (!isCostRecord()) {
            return;
        }
        List<Object[]> details = new ArrayList<>(16);
        List<Object[]> entries = new ArrayList<>(16);
        List<Object[]> items = new ArrayList<>(16);
        List<Object[]> sources = new ArrayList<>(16);
        Set<Long> byElement = new HashSet<>(16);
        Set<Long> allEntryIds = new HashSet<>(16);
        Set<Long> omIn = new HashSet<>(16);
        Set<Long> notOmIn = new HashSet<>(16);
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        for (Line line : lines) {
            allEntryIds.add(line.eid);
            if (line.billCostOnly || "0".equals(opType)) {
                continue;
            }
            BigDecimal total = BigDecimal.ZERO;
            for (Detail d : line.details) {
                total = total.add(d.newCost);
                if (d.detailId != 0L) {
                    details.add(new Object[]{d.newCost.multiply(line.sign), unit(d.newCost, line.qty), line.eid, d.subElement});
                }
            }
            total = total.multiply(line.sign);
            if (Boolean.TRUE.equals(calByElementMap.get(line.costAccount))) {
                byElement.add(line.eid);
            } else {
                entries.add(new Object[]{total, unit(total, line.qty), line.eid});
                (omInBills.contains(line.bizEntity) ? omIn : notOmIn).add(line.eid);
                for (Map.Entry<String, BigDecimal> item : line.groupItems.entrySet()) {
                    items.add(new Object[]{item.getKey(), item.getValue().multiply(line.sign), unit(item.getValue(), line.qty), line.eid});
                }
            }
            if (!line.source.isEmpty()) {
                CostPriceSourceTypeEnum source = CostPriceSourceTypeEnum.getEnumByValue(line.source);
                sources.add(new Object[]{CostPriceSourceTypeEnum.getValueStrBySourceValue(line.source), source.getDesignated(), line.eid});
            }
        }
        if (!details.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_costrecord_detail set factualcost = ?, funitactualcost = ? where fentryid = ? and fcostsubelementid = ?", details);
        }
        if (!entries.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_calcostrecordentry set factualcost = ?, funitactualcost = ? where fentryid = ?", entries);
        }
        for (Object[] item : items) {
            DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set f" + item[0] + " = ?, funit" + item[0]
                    + " = ? where fentryid = ?", new Object[]{item[1], item[2], item[3]});
        }
        if (!byElement.isEmpty()) {
            CostElementHelper.calCostRecordAllCost(byElement.toArray(new Long[0]));
        }
        CostElementHelper.calCostRecordProcessCost(omIn.toArray(new Long[0]));
        CostElementHelper.calCostRecordMaterialCost(notOmIn.toArray(new Long[0]));
        if (!sources.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sources);
        }
        if (!allEntryIds.isEmpty()) {
            List<Object[]> params = new ArrayList<>(allEntryIds.size());
            for (Long id : allEntryIds) {
                params.add(new Object[]{"1".equals(opType) ? "1" : "0", id});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?", params);
        }
    }

    private void writeRecentCost(Map<String, Bal> bals) {
        List<Object[]> updates = new ArrayList<>(16);
        List<Object[]> priceUpdates = new ArrayList<>(16);
        List<DynamicObject> inserts = new ArrayList<>(4);
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        for (Bal bal : bals.values()) {
            if (!bal.changed()) {
                continue;
            }
            BigDecimal price = bal.qty.signum() != 0 && bal.cost.signum() != 0 && bal.cost.signum() == bal.qty.signum()
                    ? bal.cost.divide(bal.qty, 10, RoundingMode.HALF_UP) : null;
            if (bal.id != 0L) {
                if (price == null) {
                    updates.add(new Object[]{bal.cost, bal.qty, bal.id});
                } else {
                    priceUpdates.add(new Object[]{bal.cost, bal.qty, price, now, bal.id});
                }
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
            obj.set("costaccount", bal.line.costAccount);
            obj.set("calorg", bal.line.calOrg);
            obj.set("material", bal.line.material);
            obj.set("currency", bal.line.currency);
            obj.set("baseunit", bal.line.baseUnit);
            for (Map.Entry<String, Object> dim : bal.line.dims.entrySet()) {
                obj.set(dim.getKey(), dim.getValue());
            }
            obj.set("calrange", bal.line.keyFields.contains("calrange") ? bal.line.calRange : 0L);
            obj.set("costelement", bal.detail.element);
            obj.set("costsubelement", bal.detail.subElement);
            obj.set("recentqty", bal.qty);
            obj.set("recentcost", bal.cost);
            if (price != null) {
                obj.set("price", price);
                obj.set("priceupdatetime", now);
            }
            inserts.add(obj);
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_recentcost set frecentcost = ?, frecentqty = ? where fid = ?", updates);
        }
        if (!priceUpdates.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_recentcost set frecentcost = ?, frecentqty = ?, fprice = ?, fpriceupdatetime = ? where fid = ?", priceUpdates);
        }
        if (!inserts.isEmpty()) {
            SaveServiceHelper.save(inserts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 结存数量为零而金额不为零时，生成并审核出库核算尾差调整单，结存金额调为零
     */
    private void writeTailAdjust(List<Line> tails, Map<String, Bal> bals) {
        if (tails.isEmpty()) {
            return;
        }
        String entry = isCostRecord() ? "entry" : "entryentity";
        Map<Long, DynamicObject> loaded = new HashMap<>(4);
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds, MetadataServiceHelper.getDataEntityType(entityName))) {
            loaded.put(bill.getLong("id"), bill);
        }
        Map<Long, DynamicObject> adjusts = new LinkedHashMap<>(4);
        DynamicObject billType = CommonSettingHelper.getCostAdjustOutBillType();
        for (Line line : tails) {
            DynamicObject bill = loaded.get(line.billId);
            DynamicObject billEntry = null;
            for (DynamicObject e : bill.getDynamicObjectCollection(entry)) {
                if (e.getLong("id") == line.eid) {
                    billEntry = e;
                }
            }
            DynamicObject adjust = adjusts.computeIfAbsent(line.billId, k -> createAdjustHead(bill, billType));
            DynamicObject adjEntry = adjust.getDynamicObjectCollection("entryentity").addNew();
            adjEntry.set("id", DB.genLongId("t_cal_costadjustbillentry"));
            for (String f : new String[]{"material", "warehouse", "location", "owner", "assist", "project", "baseunit", "invtype",
                    "invstatus", "lot", "calrange", "caldimension", "ownertype", "accounttype"}) {
                if (billEntry.getDataEntityType().getProperties().containsKey(f)
                        && adjEntry.getDataEntityType().getProperties().containsKey(f)) {
                    adjEntry.set(f, billEntry.get(f));
                }
            }
            adjEntry.set("storageorgunit", isCostRecord() ? bill.get("storageorgunit") : billEntry.get("storageorgunit"));
            // 出库调整：结存金额调出
            adjEntry.set("queuetype", "1");
            adjEntry.set("signnum", 1);
            adjEntry.set("invbillid", line.billId);
            adjEntry.set("invbillentryid", line.eid);
            adjEntry.set("invbillnum", line.billNo);
            adjEntry.set("invbizentityobject", isCostRecord() ? "cal_costrecord_subentity" : entityName);
            BigDecimal sum = BigDecimal.ZERO;
            for (Detail d : line.details) {
                Bal bal = bals.get(line.key + "," + d.subElement);
                if (bal.qty.signum() != 0 || bal.cost.signum() == 0) {
                    continue;
                }
                DynamicObject detail = adjEntry.getDynamicObjectCollection("subentryentity").addNew();
                detail.set("id", DB.genLongId("t_cal_costadjust_detail"));
                detail.set("sub_material", line.material);
                detail.set("costelement", d.element);
                detail.set("costsubelement", d.subElement);
                detail.set("sub_currency", line.currency);
                detail.set("sub_adjustamt", bal.cost);
                sum = sum.add(bal.cost);
                bal.cost = BigDecimal.ZERO;
            }
            adjEntry.set("adjustamt", sum);
        }
        DynamicObject[] bills = adjusts.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(bills);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        DynamicObject[] saved = BusinessDataServiceHelper.load(idsOf(bills), MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", saved, option);
        if (!result.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("成本调整单审核失败：%1$s", "MoveAddAverageCalculate4Sync_3",
                    "fi-cal-business", new Object[0]), CommonUtils.getOpErrorMsg(result)));
        }
    }

    private Object[] idsOf(DynamicObject[] bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        return ids;
    }

    private DynamicObject createAdjustHead(DynamicObject bill, DynamicObject billType) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        adjust.set("id", DB.genLongId("t_cal_costadjustbill"));
        adjust.set("currency", bill.get(isCostAdjust() ? "currency" : "localcurrency"));
        adjust.set("biztype", "B");
        adjust.set("billstatus", "B");
        adjust.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        adjust.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
        adjust.set("costaccount", bill.get("costaccount"));
        adjust.set("calorg", bill.get("calorg"));
        adjust.set("billtype", billType);
        adjust.set("isupdatecost", Boolean.TRUE);
        Date now = TimeServiceHelper.now();
        adjust.set("createtime", now);
        adjust.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        adjust.set("auditdate", now);
        adjust.set("bizdate", bill.get("bookdate"));
        adjust.set("bookdate", bill.get("bookdate"));
        adjust.set("period", bill.get("period"));
        DynamicObject calOrg = bill.getDynamicObject("calorg");
        adjust.set("billno", BillNoHelper.getBillNo("cal_costadjust_subentity", adjust, calOrg == null ? "0" : calOrg.getPkValue().toString()));
        return adjust;
    }

    private String getSelects(String main, String entry) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(main);
        String detail = entry + "." + (isCostRecord() ? "subentrycostelement" : "subentryentity");
        StringBuilder s = new StringBuilder();
        for (String field : totalKey) {
            IDataEntityProperty p = type.findProperty(field);
            s.append(p != null && p.getParent() instanceof EntryType ? entry + "." + field : field).append(" as ").append(field).append(',');
        }
        s.append("id as billid,billno,auditdate,costaccount,calorg,").append(entry).append(".id as eid,").append(entry)
                .append(".seq as entryseq,").append(entry).append(".material as material,").append(entry)
                .append(".material.number as materialnum,").append(entry).append(".material.name as materialname,").append(entry).append(".baseunit as baseunit,")
                .append(entry).append(".calrange as calrange,").append(entry).append(".caldimension.caldimension as caldimensionstr,")
                .append("costaccount.dividebasis.dividebasis as dividebasisstr,")
                .append(detail).append(".id as detailid,").append(detail).append(".costelement as costelement,")
                .append(detail).append(".costsubelement as costsubelement,");
        if (isCostRecord()) {
            s.append("bizbillid,period,biztype,bizentityobject.number as bizentityobject,invscheme.zerocost as zerocost,")
                    .append("localcurrency as currency,localcurrency.amtprecision as amtprecision,entry.queuetype as queuetype,")
                    .append("entry.signnum as signnum,entry.baseqty as billqty,entry.ispresent as ispresent,entry.calentryid as calentryid,")
                    .append("entry.subentrycostelement.sub_actualcost as billcost");
        } else if (isCostAdjust()) {
            s.append("0L as bizbillid,0L as period,0L as biztype,'cal_costadjustbill' as bizentityobject,false as zerocost,")
                    .append("currency,currency.amtprecision as amtprecision,entryentity.queuetype as queuetype,")
                    .append("entryentity.signnum as signnum,0 as billqty,false as ispresent,0L as calentryid,createtype,")
                    .append("entryentity.subentryentity.sub_adjustamt as billcost");
        } else {
            s.append("0L as bizbillid,period,0L as biztype,'cal_initbill' as bizentityobject,false as zerocost,")
                    .append("localcurrency as currency,localcurrency.amtprecision as amtprecision,'0' as queuetype,")
                    .append("1 as signnum,entryentity.baseqty as billqty,false as ispresent,0L as calentryid,")
                    .append(enableStd ? "entryentity.subentryentity.sub_amount + entryentity.subentryentity.sub_costdiff as billcost"
                            : "entryentity.subentryentity.sub_amount as billcost");
        }
        return s.toString();
    }

    private String buildKey(Row row, String[] fields) {
        StringBuilder key = new StringBuilder();
        key.append(row.getLong("costaccount")).append(',').append(row.getLong("material"));
        for (String field : fields) {
            key.append(',').append(norm(row.get(field)));
        }
        return key.toString();
    }

    private static String norm(Object value) {
        if (value == null || (value instanceof Number && ((Number) value).longValue() == 0L
                && !(value instanceof BigDecimal && ((BigDecimal) value).signum() != 0))) {
            return "";
        }
        return value.toString().trim();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal unit(BigDecimal cost, BigDecimal qty) {
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP).abs();
    }

    private String getCostAcctNameMsg(long costAccount) {
        String name = costAcctNameMap.computeIfAbsent(costAccount, k -> {
            DynamicObject acc = QueryServiceHelper.queryOne("cal_bd_costaccount", "name", new QFilter("id", "=", k).toArray());
            return acc == null ? "" : acc.getString("name");
        });
        return name.isEmpty() ? "" : String.format(ResManager.loadKDString("成本账簿【%1$s】", "MoveAddAverageCalculate4Sync_4",
                "fi-cal-business", new Object[0]), name);
    }

    private boolean isCostRecord() {
        return "cal_costrecord".equals(entityName) || "cal_costrecord_subentity".equals(entityName);
    }

    private boolean isCostAdjust() {
        return "cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName);
    }

    private boolean hasCalRangeEntry(long calRange) {
        return calRange != 0L && calRangeHasEntry.computeIfAbsent(calRange, k -> QueryServiceHelper.exists("cal_bd_calrange",
                new QFilter("id", "=", k).and(new QFilter("entry.id", ">", 0L)).toArray()));
    }

    /** 一行单据分录：数量按出入库方向的符号处理后的正向数量，成本要素明细各一行 */
    private class Line {
        final long billId;
        final long bizBillId;
        final long eid;
        final String billNo;
        final Date auditDate;
        final int seq;
        final long costAccount;
        final long calOrg;
        final long material;
        final String materialNum;
        final String materialName;
        final long currency;
        final long baseUnit;
        final int amtPrecision;
        final long calRange;
        final long calEntryId;
        final long bizType;
        final String bizEntity;
        final boolean in;
        final boolean present;
        final boolean zeroCost;
        final boolean noTail;
        final BigDecimal qty;
        final BigDecimal sign;
        final List<String> keyFields = new ArrayList<>(8);
        final Map<String, Object> dims = new HashMap<>(8);
        final String key;
        final List<Detail> details = new ArrayList<>(4);
        final Map<String, BigDecimal> groupItems = new HashMap<>(4);
        String source = "";
        boolean billCostOnly = false;

        Line(Row row) {
            billId = row.getLong("billid");
            bizBillId = row.getLong("bizbillid") == null ? billId : row.getLong("bizbillid");
            eid = row.getLong("eid");
            billNo = row.getString("billno") == null ? "" : row.getString("billno");
            auditDate = row.getDate("auditdate");
            seq = row.getInteger("entryseq") == null ? 0 : row.getInteger("entryseq");
            costAccount = row.getLong("costaccount");
            calOrg = row.getLong("calorg") == null ? 0L : row.getLong("calorg");
            material = row.getLong("material");
            materialNum = row.getString("materialnum");
            materialName = row.getString("materialname");
            currency = row.getLong("currency") == null ? 0L : row.getLong("currency");
            baseUnit = row.getLong("baseunit") == null ? 0L : row.getLong("baseunit");
            amtPrecision = row.getInteger("amtprecision") == null || row.getInteger("amtprecision") == 0 ? 2 : row.getInteger("amtprecision");
            calRange = row.getLong("calrange") == null ? 0L : row.getLong("calrange");
            calEntryId = row.getLong("calentryid") == null ? 0L : row.getLong("calentryid");
            bizType = row.getLong("biztype") == null ? 0L : row.getLong("biztype");
            bizEntity = row.getString("bizentityobject");
            sign = row.getInteger("signnum") == null || row.getInteger("signnum") == 0 ? BigDecimal.ONE : BigDecimal.valueOf(row.getInteger("signnum"));
            in = "0".equals(row.getString("queuetype"));
            present = Boolean.TRUE.equals(row.getBoolean("ispresent"));
            zeroCost = Boolean.TRUE.equals(row.getBoolean("zerocost"));
            noTail = "cal_initbill".equals(entityName) || isCostAdjust() && CostAdjustBilCreateTypeEnum.HAND.getValue().equals(row.getString("createtype"));
            qty = nvl(row.getBigDecimal("billqty")).multiply(sign);
            calByElementMap.computeIfAbsent(costAccount, k -> BusinessDataServiceHelper.loadSingle(k, "cal_bd_costaccount",
                    "calpolicy.calbycostelement").getDynamicObject("calpolicy").getBoolean("calbycostelement"));
            if (hasCalRangeEntry(calRange)) {
                keyFields.add("calrange");
            } else {
                keyFields.addAll(fieldsOf(row.getString("dividebasisstr")));
            }
            keyFields.addAll(fieldsOf(row.getString("caldimensionstr")));
            for (String field : keyFields) {
                if (!"calrange".equals(field)) {
                    dims.put(field, row.get(field));
                }
            }
            key = buildKey(row, keyFields.toArray(new String[0]));
        }

        void addDetail(Row row) {
            Detail d = new Detail();
            d.detailId = row.getLong("detailid") == null ? 0L : row.getLong("detailid");
            d.element = row.getLong("costelement") == null ? 0L : row.getLong("costelement");
            d.subElement = row.getLong("costsubelement") == null ? 0L : row.getLong("costsubelement");
            d.billCost = nvl(row.getBigDecimal("billcost")).multiply(sign);
            details.add(d);
        }

        private List<String> fieldsOf(String str) {
            List<String> fields = new ArrayList<>(4);
            if (str != null) {
                for (String f : str.split(",")) {
                    if (!f.trim().isEmpty()) {
                        fields.add(f.trim());
                    }
                }
            }
            return fields;
        }
    }

    private static class Detail {
        long detailId;
        long element;
        long subElement;
        BigDecimal billCost = BigDecimal.ZERO;
        BigDecimal newCost = BigDecimal.ZERO;
    }

    /** 结存：数量、金额，id 为最近结转成本id（新结存为0） */
    private static class Bal {
        final long id;
        final BigDecimal qty0;
        final BigDecimal cost0;
        BigDecimal qty;
        BigDecimal cost;
        Line line;
        Detail detail;

        Bal(long id, BigDecimal qty, BigDecimal cost) {
            this.id = id;
            this.qty = this.qty0 = qty;
            this.cost = this.cost0 = cost;
        }

        Bal(Line line, Detail detail) {
            this(0L, BigDecimal.ZERO, BigDecimal.ZERO);
            this.line = line;
            this.detail = detail;
        }

        boolean changed() {
            return qty.compareTo(qty0) != 0 || cost.compareTo(cost0) != 0 || id == 0L;
        }
    }

    public void setBizBillEntity(String bizBillEntity) {
        this.bizBillEntity = bizBillEntity;
    }

    public void setPreCal(boolean preCal) {
        this.preCal = preCal;
    }

    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        this.billGroupMap.putAll(groupCost);
    }

    public Map<String, BigDecimal> getBillGroupMap() {
        return billGroupMap;
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4ZeroPrice() {
        return billCostPriceMap4ZeroPrice;
    }

    public void setBillCostPriceMap4ZeroPrice(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4ZeroPrice = new HashMap<>(map);
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativePrice() {
        return billCostPriceMap4NegativePrice;
    }

    public void setBillCostPriceMap4NegativePrice(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4NegativePrice = new HashMap<>(map);
    }

    public Map<Long, CostPriceResultInfo> getBillCostPriceMap4NegativeQty() {
        return billCostPriceMap4NegativeQty;
    }

    public void setBillCostPriceMap4NegativeQty(Map<Long, CostPriceResultInfo> map) {
        this.billCostPriceMap4NegativeQty = new HashMap<>(map);
    }

    public Set<Long> getHasGetZeroPriceEntryIds() {
        return hasGetZeroPriceEntryIds;
    }

    public void setHasGetZeroPriceEntryIds(Set<Long> ids) {
        this.hasGetZeroPriceEntryIds = ids;
    }

    public Set<Long> getHasGetNegPriceEntryIds() {
        return hasGetNegPriceEntryIds;
    }

    public void setHasGetNegPriceEntryIds(Set<Long> ids) {
        this.hasGetNegPriceEntryIds = ids;
    }
}
