/*
 * Computes an inventory write-down provision split by inventory age bands and writes it as a
 * provision bill. getExtractDataSet joins the age-band settings with period-end balances and
 * current-period provision rows. It then collects the stock-in records dated within each band's
 * window and sums them per band row. createProvBill walks those rows sorted by dimension and band,
 * hands the remaining end balance of each dimension group out across its bands, and saves the
 * resulting entries. When the configured maximum age is zero or less, every age query is switched
 * off: bands get zero record sums and balances keep their own actual cost.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;

public class FallPriceAgeProvCal extends AbstractFallPriceProvCal {

    /**
     * Business type ids loaded once at construction; getCostRecordBillFilter excludes cost records
     * with these biztype values from the age window.
     */
    private Set<Long> notUpdBalBizType;
    /**
     * Source entity names of transfer documents; getTransBillDataSetNew loads only cost records
     * created from these entities, to pair the two sides of each transfer.
     */
    private static final String[] TRANS_ENTITIES = {"im_transdirbill",
            "im_transoutbill","im_transinbill"};
    public FallPriceAgeProvCal(FallPriceSettingParam fallPriceParam,
                               FallPriceExtractParam fallPriceExtractParam) {
        super(fallPriceParam, fallPriceExtractParam);
        notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
    }

    /**
     * 获取按库龄区间汇总的期末结存数据
     *
     * @return 物料库龄数据
     */
    @Override
    public DataSet getExtractDataSet() {
        DataSet settingDs = getSettingDs();
        String[] settingDsFields = settingDs.getRowMeta().getFieldNames();
        // 设置与余额的分组维度
        Set<String> settingBalGroupDims = getSetAndBalGroupDims(settingDsFields);
        //存货期间余额
        DataSet balDs = getPeriodBalDs();
        // The standard-cost lookup parameters are built from the balance rows before
        // getDomainBalDs rewrites periodendactualcost, so they see the balances as loaded.
        Map<String, List<Map<String, Object>>> paramsMap = buildGetStdParams(balDs);
        balDs = getDomainBalDs(balDs);
        // 设置的对象关联余额数据
        DataSet matBalDs = settingJoinBalDs(settingDs, settingBalGroupDims, balDs);
        DataSet curProvRevDs = getCurPeriodProvRecMatDs();
        matBalDs = setBalJoinCurProvRevDs(matBalDs, curProvRevDs);
        // 按库龄区间获取出入库数据
        DataSet matBalAccDs = getAgeDs(matBalDs);
        String[] fieldNames = matBalDs.getRowMeta().getFieldNames();
        // Grouping on all band-row fields (bookdate is not among them) folds each band's records
        // into one row. The zero copies added in getAgeDs keep bands with no records in the
        // result, with sums of 0.
        matBalAccDs = matBalAccDs.groupBy(fieldNames).sum("baseqty").sum("actualamount").sum("standardamount").finish();
        matBalAccDs = getStdMatCost(matBalAccDs, settingBalGroupDims, paramsMap);
        matBalAccDs = matBalAccJoinProvBillDs(matBalAccDs);
        return matBalAccDs;
    }

    @SuppressWarnings("unchecked")
    private DataSet getDomainBalDs(DataSet balDs) {
        if (fallPriceParam.getMaxAge() <= 0) {
            return balDs;
        }
        // 获取区间的范围
        Set<Long> emptyEntryRangeIds = getEmptyENtryRangeIds();
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(fallPriceExtractParam.getCostAccountId(),
                "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        // Join keys for the domain: the derived "bak" fields and calrange, followed by material.
        String[] divRangeDims = ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr),
                new String[][] {
                    new String[] {"material"}
                });
        DealCalRangeFunction srcBalCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds,
                divStr, calDimensionStr, balDs.getRowMeta());
        // The same function and flag are applied to the domain-price dataset in
        // getBalDomainPriceDs, so both join sides carry the same derived key fields.
        srcBalCalRangeFun.setBakDivDimField(true);
        balDs = balDs.map(srcBalCalRangeFun);
        DataSet periodBalDs = getBalDomainPriceDs(emptyEntryRangeIds, divStr, calDimensionStr, divRangeDims);
        JoinDataSet balJoinDomainDs = balDs.join(periodBalDs);
        joinOnDims(divRangeDims, balJoinDomainDs);
        String[] balFields = balDs.getRowMeta().getFieldNames();
        // The old column is dropped from the pass-through list so the computed expression can take
        // the name periodendactualcost.
        balFields = kd.bos.dataentity.utils.ArrayUtils.removeElement(balFields, "periodendactualcost");
        int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
        balDs = balJoinDomainDs.select(balFields, new String[] { "Round(domainactprice * periodendqty," + amtPrecision + ") as periodendactualcost" }).finish();
        return balDs;
    }



    /**
     * 按照组织 物料分组，然后按照数量区间碰撞. 按照1、 2、3 的规则 处理
     *
     * @param matBalAccDs 期初库龄分析的数据
     */
    @Override
    public String createProvBill(DataSet matBalAccDs) {
        // Organisation parameter: when false, entries whose required and existing provision
        // amounts are both zero are left out of the bill.
        Boolean provAll = (Boolean) ParamsHelper.getAppParam((Long)fallPriceExtractParam.getCalOrgId(), "provall");
        String provBillNo = "";
        // 创建提取计提单， 保存数据
        DynamicObject provDyc = new DynamicObject(EntityMetadataCache.getDataEntityType("cal_price_provbill"));
        String number;
        // The bill number is taken before any row is read, so a missing coding rule fails the call
        // before any data is processed.
        number = CodeRuleServiceHelper.getNumber("cal_price_provbill", provDyc, null);

        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("请设置跌价计提单的编号规则。", "FallPriceExtractor_4", "fi-cal-business"));
        }
        DynamicObjectCollection entryDycs = provDyc.getDynamicObjectCollection("entry");
        // Pairs of (current period number, previous provision entry id) for kept entries, passed
        // to updateLastProvEndPeriod after saving.
        List<Object[]> entryIds = new ArrayList<>(16);
        // Advanced only for entries that are kept, so entry sequence numbers have no gaps.
        int seq = 1;
        List<String> orders = new ArrayList<>();
        orders.add("warehousegroup");
        String[] dimDists = ArrayUtils.concatAll(fallPriceParam.getCurDims(),
                new String[][] {
                        fallPriceParam.getProvDims()
                });
        // Current and provision dimensions may overlap, so they are deduplicated before being used
        // as sort keys and as parts of the group key.
        HashSet<String> hashSet = new HashSet<>(Arrays.asList(dimDists));
        dimDists = hashSet.toArray(new String[0]);
        for (String curDim : dimDists) {
            if (!StringUtils.isBlank(curDim)) {
                orders.add(curDim);
            }
        }
        orders.add("balmaterial");
        orders.add("invageto");
        // Sorting by invageto last puts the bands of one group next to each other, youngest band
        // first and the open-ended band last. The allocation below depends on this order.
        matBalAccDs = matBalAccDs.orderBy(orders.toArray(new String[0]));

        HashMap<String, BigDecimal> hasQtyRecord = new HashMap<>();
        HashMap<String, BigDecimal> hasStandardRecord = new HashMap<>();
        HashMap<String, BigDecimal> hasActualRecord = new HashMap<>();
        for (Row row : matBalAccDs) {
            // Built from every sort field except invageto, so all bands of one material and
            // dimension combination share one key.
            String hasKey = getHasKeyByDims(orders, row);
            DynamicObject entryDyc = new DynamicObject(entryDycs.getDynamicObjectType());
            setFixEntryInfo(seq, row, entryDyc);
            //期末数量
            BigDecimal endQty = row.getBigDecimal("periodendqty");
            if (endQty == null) {
                endQty = BigDecimal.ZERO;
            }
            //库龄数量
            BigDecimal ageQty = row.getBigDecimal("baseqty");
            //实际成本
            BigDecimal actualAmount = row.getBigDecimal("actualamount")==null?
                    BigDecimal.ZERO:row.getBigDecimal("actualamount");
            //标准成本
            BigDecimal standardAmount = row.getBigDecimal("standardamount")==null?
                    BigDecimal.ZERO:row.getBigDecimal("standardamount");
            //库龄金额
            BigDecimal ageAmount = actualAmount.add(standardAmount);

            // Without record quantity the band amount is also forced to zero, even if actual or
            // standard amounts were summed.
            if (ageQty == null) {
                ageQty = BigDecimal.ZERO;
                ageAmount = BigDecimal.ZERO;
            }
            //期末金额实际成本
            BigDecimal periodActualCost = row.getBigDecimal("periodendactualcost")==null?
                    BigDecimal.ZERO:row.getBigDecimal("periodendactualcost");
            //期末金额标准成本
            BigDecimal periodEndStandardCost = row.getBigDecimal("periodendstandardcost") == null?
                    BigDecimal.ZERO: row.getBigDecimal("periodendstandardcost");
            //期末金额
            BigDecimal periodEndCost = periodActualCost.add(periodEndStandardCost);
            //设置默认值
            BigDecimal baseQty = BigDecimal.ZERO;
            BigDecimal endAmount = BigDecimal.ZERO;

            //库龄起始天数
            Integer invAgeFrom = row.getInteger("invagefrom");
            //库龄截止天数
            Integer invAgeTo = row.getInteger("invageto");

            // putIfAbsent seeds the remaining quantity and costs from the first band of a group
            // only. Later bands of the same key consume what earlier bands left.
            hasQtyRecord.putIfAbsent(hasKey, endQty);
            hasActualRecord.putIfAbsent(hasKey, periodActualCost);
            hasStandardRecord.putIfAbsent(hasKey, periodEndStandardCost);
            //1.库龄区间覆盖全部时取期末结存
            if (invAgeTo == MAX_AGETO && invAgeFrom == 0) {
                baseQty = endQty;
                endAmount = periodEndCost;
            } else if (invAgeTo == MAX_AGETO && (invAgeFrom) != 0) {
                //2.最后一个区间：期末结存减去区间内的库龄数量
                if (endQty.compareTo(ageQty) > 0) {
                    baseQty = endQty.subtract(ageQty);
                    if (periodEndCost.compareTo(ageAmount) > 0) {
                        endAmount = periodEndCost.subtract(ageAmount);
                    }
                }
            } else {
                //3.普通区间按剩余结存依次分配
                BigDecimal hasQty = hasQtyRecord.get(hasKey);
                BigDecimal hasActual = hasActualRecord.get(hasKey);
                BigDecimal hasStandard = hasStandardRecord.get(hasKey);
                //库龄小于等于当前剩余库存
                if (ageQty.compareTo(hasQty) <= 0) {
                    baseQty = ageQty;
                    hasQty = hasQty.subtract(ageQty);
                } else {// 库龄大于当前剩余库存
                    //库龄取当前剩余量
                    baseQty = hasQty;
                    hasQty = BigDecimal.ZERO;
                }
                hasQtyRecord.put(hasKey, hasQty);
                // Actual cost is reduced separately from quantity, so a band's quantity and amount
                // can run out at different bands.
                if (actualAmount.compareTo(hasActual) <= 0) {
                    hasActual = hasActual.subtract(actualAmount);
                } else {
                    actualAmount = hasActual;
                    hasActual = BigDecimal.ZERO;
                }
                hasActualRecord.put(hasKey, hasActual);
                if (standardAmount.compareTo(hasStandard) <= 0) {
                    hasStandard = hasStandard.subtract(standardAmount);
                } else {
                    standardAmount = hasStandard;
                    hasStandard = BigDecimal.ZERO;
                }
                hasStandardRecord.put(hasKey, hasStandard);
                endAmount = actualAmount.add(standardAmount);
            }

            // Unit price is set only when both quantity and amount are positive, scale 10 half-up.
            // Example: 500 / 30 = 16.6666666667; any zero or negative side leaves the price at 0.
            boolean qtyLessEqualZero = baseQty.compareTo(BigDecimal.ZERO) <=0;
            boolean endAmountLessEqualZero = endAmount.compareTo(BigDecimal.ZERO) <=0;
            BigDecimal price = BigDecimal.ZERO;
            if(!qtyLessEqualZero && !endAmountLessEqualZero){
                price = endAmount.divide(baseQty, 10, RoundingMode.HALF_UP);
            }
            entryDyc.set("amount", endAmount);
            entryDyc.set("baseQty", baseQty);
            entryDyc.set("baseprice", price);
            // requireamount and hasamount are read from the entry after calRealAmt runs, so it
            // must run before the provall check.
            calRealAmt(row, entryDyc);
            Long preEntryId = row.getLong("entryid");
            // The entry id comes from the previous provision joined in getExtractDataSet; null or
            // 0 means this band had no earlier provision.
            boolean exitPreEntry = preEntryId != null && !preEntryId.equals(0L);
            BigDecimal reqAmount = entryDyc.getBigDecimal("requireamount");
            BigDecimal hasAmount = entryDyc.getBigDecimal("hasamount");
            boolean isReqAmtHasAmtZero = reqAmount.compareTo(BigDecimal.ZERO) == 0
                    && hasAmount.compareTo(BigDecimal.ZERO) == 0;
            if (!provAll && isReqAmtHasAmtZero) {
                continue;
            }
            boolean isQtyAmtZero = baseQty.compareTo(BigDecimal.ZERO) == 0 &&
                    endAmount.compareTo(BigDecimal.ZERO) == 0;
            // Bands with zero quantity and zero amount are dropped even when provall is set.
            if (isQtyAmtZero) {
                continue;
            }
            setZeroValue(provAll, entryDyc, baseQty, endAmount, reqAmount);
            // Only kept entries register their previous entry id, so skipped bands never update
            // the earlier provision.
            if (exitPreEntry) {
                entryIds.add(new Object[] { fallPriceExtractParam.getCurrentPeriodNum(), preEntryId });
            }
            seq++;
            entryDycs.add(entryDyc);
        }
        // With no kept entries nothing is saved and the returned number stays the empty string.
        if (entryDycs.size() > 0) {
            provBillNo = number;
            setBillHeadInfo(provDyc, provBillNo);
            SaveServiceHelper.save(new DynamicObject[] { provDyc });
        }
        if (entryIds.size() > 0) {
            updateLastProvEndPeriod(entryIds);
        }
        return provBillNo;
    }
    @SuppressWarnings("unchecked")
    private DataSet getAgeDs(DataSet matBalDs) {
        int maxAge = fallPriceParam.getMaxAge();
        // With age analysis off, the columns are still added as null bookdate and zero amounts, so
        // the grouping in getExtractDataSet sees the same fields on both paths.
        if (maxAge <= 0) {
            matBalDs = matBalDs.addNullField("bookdate").addField("0", "baseqty").addField("0", "actualamount")
                    .addField("0", "standardamount");
            return matBalDs;
        }
        String[] joinDims = getSetAndProvDims();
        DataSet calBillDs = getCalBillDs(fallPriceParam);
        // matBalDs feeds both the join and the zero rows, so the zero rows are built from a
        // separate copy.
        DataSet matBalZeroSet = matBalDs.copy();
        // Left join: band rows with no matching record keep a null bookdate, which filterAgeDs
        // lets through.
        JoinDataSet matBalDsJoinAcctRecordDs = matBalDs.leftJoin(calBillDs);
        //比较字段的维度
        matBalDsJoinAcctRecordDs.on("accounttype", "accounttype");
        matBalDsJoinAcctRecordDs.on("balmaterial", "material");
        // Warehouse group is a join key only when extraction is by warehouse group.
        if ("warehousegroup".equals(fallPriceParam.getExtractWay())) {
            matBalDsJoinAcctRecordDs.on("warehousegroup", "warehousegroup");
        }
        Set<String> joinDimDists = new HashSet<>(Arrays.asList(joinDims));
        joinOnDims(joinDimDists.toArray(new String[0]), matBalDsJoinAcctRecordDs);
        DataSet matBalAccDs = filterAgeDs(matBalDs, matBalDsJoinAcctRecordDs);
        matBalZeroSet = matBalZeroSet.addNullField("bookdate")
                .addField("0", "baseqty").addField("0", "actualamount")
                .addField("0", "standardamount");
        // The zero copies make every band row survive even when the date filter removes all of its
        // records.
        matBalAccDs = matBalAccDs.union(matBalZeroSet);
        return matBalAccDs;
    }

    @SuppressWarnings("unchecked")
    private DataSet calAgeCostByDomainPrice(DataSet calBillDs,
        Set<Long> emptyEntryRangeIds, String divStr, String calDimStr,
        String[] divRangeDims) {
        if (fallPriceParam.getMaxAge() <= 0) {
            return calBillDs;
        }
        DataSet periodBalDs = getBalDomainPriceDs(emptyEntryRangeIds, divStr,
                calDimStr, divRangeDims);
        String[] calBillFields = calBillDs.getRowMeta().getFieldNames();
        DealCalRangeFunction billCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimStr,
                calBillDs.getRowMeta());
        billCalRangeFun.setBakDivDimField(true);
        calBillDs = calBillDs.map(billCalRangeFun);
        JoinDataSet calBillJoinBalDs = calBillDs.join(periodBalDs);
        joinOnDims(divRangeDims, calBillJoinBalDs);
        // Both amount columns are removed from the pass-through list and re-added at the end:
        // actualamount recomputed, standardamount as it was.
        calBillFields = kd.bos.dataentity.utils.ArrayUtils.removeElement(calBillFields, "actualamount");
        calBillFields = kd.bos.dataentity.utils.ArrayUtils.removeElement(calBillFields, "standardamount");
        int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
        calBillDs = calBillJoinBalDs.select(calBillFields,
                new String[] {
                        "Round(domainactprice * baseqty," + amtPrecision + ") as actualamount",
                        "standardamount" }).finish();
        return calBillDs;
    }

    @SuppressWarnings("unchecked")
    private DataSet getBalDomainPriceDs(Set<Long> emptyEntryRangeIds, String divStr,
        String calDimStr, String[] divRangeDims) {
        DataSet periodBalDs = getPeriodBalDs();
        DealCalRangeFunction balCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimStr,
                periodBalDs.getRowMeta());
        balCalRangeFun.setBakDivDimField(true);
        periodBalDs = periodBalDs.map(balCalRangeFun);
        periodBalDs = periodBalDs.groupBy(divRangeDims)
                .sum("periodendqty", "domainendqty")
                .sum("periodendstandardcost", "domainstdcost")
                .sum("periodendactualcost", "domainactcost").finish();
        String[] domainPriceSel = new String[] {
                "case when domainendqty <> 0 then Round(domainactcost/domainendqty, 10)  else 0 end as domainactprice",
                "case when domainendqty <> 0 then Round(domainstdcost/domainendqty, 10)  else 0 end as domainstdprice" };
        periodBalDs = periodBalDs.select(ArrayUtils.concatAll(periodBalDs.getRowMeta().getFieldNames(),
                new String[][] {
                    domainPriceSel
                }));
        return periodBalDs;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> getEmptyENtryRangeIds() {
        QFilter filter = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper
                .loadFromCache("cal_bd_calrange", filter.toArray());

        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    @SuppressWarnings("unchecked")
    protected DataSet getCalBillDs(FallPriceSettingParam fallPriceSettingParam) {
        int maxAge = fallPriceSettingParam.getMaxAge();
        List<QFilter> calRecordf = getCostRecordBillFilter(maxAge, curPeriodLastDay);
        List<QFilter> calAdjf = getCostAdjBillFilter(maxAge, curPeriodLastDay);
        String costRecordSelects = getCostRecordFields();
        String costAdjBillSelects = getCostAdjustFields(isContainDiffer);
        String costDiffSelects = getCostDiffFields();
        // The configured exclusion applies only to cost records, not to opening, adjustment or
        // difference bills.
        String noCalAgeBillFilterStr = getNoCalAgeBillFilterStr(fallPriceSettingParam);
        if (StringUtils.isNotEmpty(noCalAgeBillFilterStr)) {
            QFilter noCalAgeBillFilter = QFilter.of(noCalAgeBillFilterStr);
            calRecordf.add(noCalAgeBillFilter);
        }
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", costRecordSelects);
        // These columns are computed case expressions in the select, so the row meta types them as
        // BigDecimal explicitly.
        rowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        rowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);
        DataSet calRecordDs = queryDataSetSplitMatConc("cal_costrecord", costRecordSelects,
                calRecordf, "entry.material", rowMeta,"storageorgunit");

        RowMeta adjRowMeta = ORM.create().createRowMeta("cal_costadjustbill", costAdjBillSelects);
        adjRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);

        RowMeta diffRowMeta = ORM.create().createRowMeta("cal_stdcostdiffbill", costDiffSelects);
        diffRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        diffRowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        diffRowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);
        DataSet transdBillSet = getTransBillDataSetNew();
        String transFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation," +
                "inowner,outowner,outcostaccountnumber,billno";
        String[] finalFields = calRecordDs.getRowMeta().getFieldNames();
        List<String> newFields = new ArrayList<>(Arrays.asList(finalFields));
        // calbilltype is kept for the join key but dropped from the output columns.
        newFields.remove("calbilltype");
        finalFields = newFields.toArray(new String[0]);
        // Each record receives the paired transfer's direction data (in/out group, warehouse,
        // location, owner, outgoing cost account), matched by business entry, material and bill
        // type. Non-transfer records get nulls.
        calRecordDs = calRecordDs.leftJoin(transdBillSet).on("bizbillentryid","bizbillentryid")
                .on("material","materialid").on("calbilltype","calbilltype")
                .select(finalFields,transFields.split(",")).finish();

        boolean wareGroupFlag = "warehousegroup".equals(fallPriceSettingParam.getExtractWay());
        String[] selectDims = ArrayUtils.concatAll(fallPriceSettingParam.getCurDims(),
                new String[][] {
                        fallPriceSettingParam.getProvDims()
                });
        Set<String> dimDists = new HashSet<>(Arrays.asList(selectDims));
        // The dimension list becomes text such as "[material, warehouse]", and the branches below
        // test it by substring.
        String selectDimsStr = Arrays.toString(dimDists.toArray(new String[0]));
        // Only the most specific dimension branch applies. A record is kept when it is not a
        // transfer (one side null) or when its in and out values differ in that dimension, so a
        // move within the same bucket does not count as new stock.
        if(selectDimsStr.contains("location")){
            String locationFilter = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null)" +
                    " or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null or " +
                    "(inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)))" +
                    " or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
             locationFilter = locationFilter +
                     " or (inlocation = 0 and outlocation = 0 and (inwarehouse = null or outwarehouse = null or " +
                     "(inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) ";
            calRecordDs = calRecordDs.filter(locationFilter);
        }
        else if(selectDimsStr.contains("warehouse")){
            calRecordDs =  calRecordDs.filter("inwarehouse = null or outwarehouse = null " +
                    "or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)");
        }else if(wareGroupFlag) {
            calRecordDs =  calRecordDs.filter("ingroup = null or outgroup = null " +
                    "or (ingroup <> null and outgroup <> null and ingroup <> outgroup)");
        }else if(selectDimsStr.contains("storageorgunit")){
            if(!isAddStorOrg){
                // With storage organisation as the finest dimension, records of transtype A are
                // dropped unless isAddStorOrg is set.
                calRecordDs =  calRecordDs.filter("transtype <> 'A'");
            }
        }else if(selectDimsStr.contains("owner")){
            calRecordDs =  calRecordDs.filter("inowner = null or outowner = null " +
                    "or (inowner <> null and outowner <> null and inowner <> outowner)");
        }
        if (!selectDimsStr.contains("location")) {
            calRecordDs = calRecordDs.filter("billtype.id <> 757727698490869760");
        }
        // Matches only when there are no current or provision dimensions. Then only transfers
        // between different cost accounts, or records with either account null, are kept.
        if(selectDimsStr.contains("[]")){
            calRecordDs = calRecordDs.filter("costaccountnumber = null or outcostaccountnumber = null " +
                    "or  (costaccountnumber <> outcostaccountnumber)");
        }
        // Reselecting the original fields drops the joined transfer columns again before the
        // helper id columns are removed.
        calRecordDs = calRecordDs.
                select(finalFields).removeFields("bizbillentryid", "billtype.id", "bizbillid");


        Set<Long> emptyEntryRangeIds = getEmptyENtryRangeIds();
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(fallPriceExtractParam.getCostAccountId(),
                "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[] divRangeDims = ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr),
                new String[][] {
                    new String[] {"material"}
                });
        DataSet unionDs = calRecordDs;
        String[] calBillSels = calRecordDs.getRowMeta().getFieldNames();
        // Opening bills are only returned when the age window reaches back to the start period;
        // they are aligned to the cost-record columns before the union.
        DataSet initCalBillDs = getInitCalBillDs(maxAge);
        if (initCalBillDs != null) {
            initCalBillDs = doSameField(calBillSels, initCalBillDs);
            unionDs = unionDs.union(initCalBillDs);
        }
        unionDs = calAgeCostByDomainPrice(unionDs, emptyEntryRangeIds, divStr, calDimensionStr, divRangeDims);
        // Adjustment and difference bills only add amounts (their baseqty is 0) and are added
        // after repricing, so their amounts are not replaced by domain prices.
        if (isContainDiffer) {
            DataSet adjDs = queryDataSetSplitMatConc("cal_costadjustbill", costAdjBillSelects, calAdjf,
                    "entryentity.material", adjRowMeta, "entryentity.storageorgunit");
            adjDs = doSameField(calBillSels, adjDs);
            DataSet diffDs = queryDataSetSplitMatConc("cal_stdcostdiffbill", costDiffSelects, calAdjf,
                    "entryentity.material", diffRowMeta, "entryentity.storageorgunit");
            diffDs = doSameField(calBillSels, diffDs);
            unionDs = unionDs.union(adjDs, diffDs);
        }
        return unionDs;
    }

    /**
     * Reselects the fields in the baseline order when the names or their order differ, so the
     * dataset lines up with the base dataset in the union.
     */
    private DataSet doSameField(String[] baseBillSels, DataSet curCalBillDs) {
        String[] intBillSels = curCalBillDs.getRowMeta().getFieldNames();
        boolean isFieldEqual = Arrays.equals(baseBillSels, intBillSels);
        if (!isFieldEqual) {
            curCalBillDs = curCalBillDs.select(baseBillSels);
        }
        return curCalBillDs;
    }

    /**
     * 获取拆分范围的维度
     */
    private String[] getDivRangeDims(String divStr, String calDimensionStr) {
        String[] divFields = divStr.split(",");
        String[] bakDivFields = divStr.split(",");
        String[] calDims = calDimensionStr.split(",");
        String[] bakCalDims = calDimensionStr.split(",");
        for (int i = 0; i < divFields.length; i++) {
            bakDivFields[i] = divFields[i] + "bak";
        }
        for (int i = 0; i < bakCalDims.length; i++) {
            bakCalDims[i] = calDims[i] + "bak";
        }
        String[] divRangeDims = ArrayUtils.concatAll(bakDivFields,
                new String[][] {
                    new String[] {"calrange"},
                    bakCalDims
                });
        return divRangeDims;
    }

    /**
     * 获取期初单的库龄数据
     */
    private DataSet getInitCalBillDs(int maxAge) {
        if (maxAge <= 0) {
            return null;
        }
        Date startDate = DateUtils.addDateTime(curPeriodLastDay, Calendar.DATE, -maxAge);
        Date startPeriodFirstDate = fallPriceExtractParam.getStartPeriodFirstDate();
        if (startDate.compareTo(startPeriodFirstDate) > 0) {
            return null;
        }
        String initSelects = getInitSelFields();
        List<QFilter> initFilters = getInitFilters(maxAge);
        RowMeta rowMeta = ORM.create().createRowMeta("cal_initbill", initSelects);
        rowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        rowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);
        DataSet initBillDs = queryDataSetSplitMatConc("cal_initbill", initSelects,
                initFilters, "entryentity.material", rowMeta, "entryentity.storageorgunit");
        return initBillDs;
    }

    private List<QFilter> getInitFilters(int maxAge) {
        List<QFilter> billFilters = new ArrayList<>(16);
        if (maxAge <= 0) {
            billFilters.add(QFilter.of("1!=1"));
        } else {
            // The age date field can be configured per entity; entryentity.stockindate is used
            // when none is set.
            String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_initbill");
            ageField = StringUtils.isEmpty(ageField) ? "entryentity.stockindate":ageField;
            // Window is exclusive at the start and inclusive at the end. Example: maxAge 30 keeps
            // dates after the day 30 days before the period's last day, up to and including the
            // last day.
            QFilter endDateFilter = new QFilter(ageField, "<=", curPeriodLastDay);
            Date startDate = DateUtils.addDateTime(curPeriodLastDay, Calendar.DATE, -maxAge);
            QFilter startDateFilter = new QFilter(ageField, ">", startDate);
            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C);
            QFilter ownerTypeFilter = new QFilter("entryentity.ownertype", "=", "bos_org");
            billFilters.add(acctf);
            billFilters.add(endDateFilter);
            billFilters.add(startDateFilter);
            billFilters.add(billStatusFilter);
            billFilters.add(ownerTypeFilter);
        }
        return billFilters;
    }

    private String getInitSelFields() {
        StringBuilder select = new StringBuilder();
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String intSelects = balDimParser.getDetailDimFieldsAndBaseName("cal_initbill", "entryentity");
        if (!intSelects.contains("calorg")) {
            select.append("calorg,");
        }
        select.append(intSelects);
        String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_initbill");
        ageField = StringUtils.isEmpty(ageField) ? "entryentity.stockindate":ageField;
        // The configured age field is aliased as bookdate, so opening bills share the date column
        // that filterAgeDs tests.
        select.append(String.format(
                        "entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,%s bookdate,entryentity.warehouse.group as warehousegroup,",
                        ageField));
        select.append("entryentity.baseqty baseqty,");
        select.append("entryentity.accounttype as accounttype,");

        // Rows of account type D put their amount in standardamount (plus costdiff when
        // isContainDiffer), and all other rows put it in actualamount.
        select.append("case when entryentity.accounttype <> 'D' then entryentity.amount ");
        select.append(" else 0 end as actualamount,");
        if (isContainDiffer) {
            select.append("case when entryentity.accounttype = 'D' then entryentity.amount + entryentity.costdiff");
            select.append(" else 0 end as standardamount");
        } else {
            select.append("case when entryentity.accounttype = 'D' then entryentity.amount ");
            select.append(" else 0 end as standardamount");
        }
        return select.toString();
    }

    /**
     * Parses a comma list of "billTypeId[:bizTypeId[:invSchemeId]]" into a condition that excludes
     * records matching every part of any entry. Example: "11:22,33" gives "( billtype.id <> 11 or
     * biztype <> 22) and ( billtype.id <> 33)". A non-numeric second or third part throws
     * NumberFormatException from Long.parseLong.
     */
    private String getNoCalAgeBillFilterStr(FallPriceSettingParam fallPriceSettingParam) {
        String noCalAgeBills = fallPriceSettingParam.getNoCalAgeBills();
        StringBuilder filterStr = new StringBuilder();
        if (noCalAgeBills != null && !noCalAgeBills.isEmpty()) {
            String[] nostatisticalArray = noCalAgeBills.split(",");
            for (int i = 0; i < nostatisticalArray.length; i++) {
                String tmp = nostatisticalArray[i];
                String[] tmps = tmp.split(":");
                if (tmps.length > 0) {
                    String billTypeId = tmps[0];
                    if (filterStr.length() > 0) {
                        filterStr.append(" and ");
                    }
                    filterStr.append("( billtype.id <> ").append(billTypeId);

                    if (tmps.length > 1) {
                        long biztypeId = Long.parseLong(tmps[1]);
                        filterStr.append(" or biztype <> ").append(biztypeId);
                        if (tmps.length > 2) {
                            long invschemeId = Long.parseLong(tmps[2]);
                            filterStr.append(" or invscheme <> ").append(invschemeId);
                        }
                    }
                    filterStr.append(')');
                }
            }
        }
        return filterStr.toString();
    }

    private List<QFilter> getCostRecordBillFilter(int maxAge, Date currentSystemDate) {
        String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_costrecord_subentity");
        ageField = StringUtils.isEmpty(ageField) ? "bookdate":ageField;
        //获取核算成本记录
        List<QFilter> billf = new ArrayList<>(16);
        // With age off, this condition matches no rows, so callers still get a valid filter list.
        if (maxAge <= 0) {
            // 为了保持逻辑兼容这里返回一个不可能的条件以筛选不到数据
            billf.add(QFilter.of("1!=1"));
        } else {
            QFilter endDatef = new QFilter(ageField, "<=", currentSystemDate);
            Date startDate = DateUtils.addDateTime(currentSystemDate, Calendar.DATE, -maxAge);
            QFilter startDatef = new QFilter(ageField, ">", startDate);
            QFilter notSplitf = new QFilter("issplitcreate", "=", false);

            //入库数量为正或出库数量为负的记录
            QFilter recf = new QFilter("calbilltype", "=", "IN");
            recf.and("entry.baseqty", ">", BigDecimal.ZERO);
            QFilter sedf = new QFilter("calbilltype", "=", "OUT");
            sedf.and("entry.baseqty", "<", BigDecimal.ZERO);
            recf.or(sedf);
            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter ownerTypef = new QFilter("entry.ownertype", "=", "bos_org");
            QFilter bizf = new QFilter("biztype", "not in", notUpdBalBizType);
            billf.add(acctf);
            billf.add(endDatef);
            billf.add(startDatef);
            billf.add(recf);
            billf.add(notSplitf);
            billf.add(ownerTypef);
            billf.add(bizf);
        }
        //只取状态为C的单据
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        // Added on both paths, so even the match-nothing list also requires status C.
        billf.add(billStatusf);
        return billf;
    }

    private List<QFilter> getCostAdjBillFilter(int maxAge, Date currentSystemDate) {
        //获取成本调整单
        List<QFilter> billf = new ArrayList<>(16);
        if (maxAge <= 0) {
            // 为了保持逻辑兼容这里返回一个不可能的条件以筛选不到数据
            billf.add(QFilter.of("1!=1"));
        } else {
            QFilter endDatef = new QFilter("bookdate", "<=", currentSystemDate);
            Date startDate = DateUtils.addDateTime(currentSystemDate, Calendar.DATE, -maxAge);
            QFilter startDatef = new QFilter("bookdate", ">", startDate);
            // Adjustment bills count only with biztype A, standard-cost account type, and
            // isupdatecost set.
            QFilter recf = new QFilter("biztype", "=", "A");
            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter billStatusf = new QFilter("billstatus", "=", BillStatus.C);
            QFilter ownerTypef = new QFilter("entryentity.ownertype", "=", "bos_org");
            QFilter accountTypef = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
            QFilter updatecostf = new QFilter("isupdatecost", "=", "1");
            billf.add(acctf);
            billf.add(endDatef);
            billf.add(startDatef);
            billf.add(recf);
            billf.add(billStatusf);
            billf.add(ownerTypef);
            billf.add(accountTypef);
            billf.add(updatecostf);
        }
        return billf;
    }

    private String getCostRecordFields() {
        StringBuilder select = new StringBuilder();
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costRecordSelects = balDimParser.getDetailDimFieldsAndBaseName("cal_costrecord", "entry");
        if (!costRecordSelects.contains("calorg")) {
            select.append("calorg,");
        }
        select.append(costRecordSelects);
        String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_costrecord_subentity");
        ageField = StringUtils.isEmpty(ageField) ? "bookdate":ageField;
        select.append(String.format(
                        "entry.calrange calrange,entry.caldimension.caldimension as caldimensionstr,%s as bookdate,entry.warehouse.group as warehousegroup,billtype.id,",
                        ageField));
        // Negating outbound quantities turns the negative outbound quantities kept by the filter
        // into positive additions. Example: OUT with -5 becomes 5; amounts are signed the same
        // way.
        select.append("case when calbilltype = 'IN' then entry.baseqty else 0 - entry.baseqty end as baseqty,");
        select.append("entry.accounttype as accounttype,");

        select.append("case when calbilltype = 'IN' and entry.accounttype <> 'D' then entry.actualcost ");
        select.append("when calbilltype = 'OUT' and entry.accounttype <> 'D' then 0 - entry.actualcost ");
        select.append(" else 0 end as actualamount,");

        select.append("case when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost ");
        select.append("when calbilltype = 'OUT' and entry.accounttype = 'D'  then 0 - entry.standardcost ");
        select.append(" else 0 end as standardamount,");
        select.append(" entry.bizbillentryid as bizbillentryid,bizbillid,calbilltype");
        return select.toString();
    }

    private String getCostAdjustFields(Boolean isContainDiffer) {
        StringBuilder select = new StringBuilder();
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costAdjBillSelects = balDimParser.getDetailDimFieldsAndBaseName("cal_costadjustbill", "entryentity");
        if (!costAdjBillSelects.contains("calorg")) {
            select.append("calorg,");
        }
        select.append(costAdjBillSelects);
        // Adjustment rows carry quantity 0, so they shift band amounts without changing band
        // quantities.
        select.append("entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,bookdate,entryentity.warehouse.group as warehousegroup,0 as baseqty,");
        select.append("entryentity.accounttype as accounttype,");

        // Account types other than D feed actualamount, only for difftype B and never for
        // createtype C1. biztype A adds the adjusted amount and B subtracts it.
        select.append(" case when biztype = 'A' and difftype = 'B' and createtype <> 'C1' and entryentity.accounttype <> 'D' then entryentity.adjustamt ");
        select.append(" when biztype = 'B' and difftype = 'B' and createtype <>  'C1' and entryentity.accounttype <> 'D'  then 0 - entryentity.adjustamt else 0 end as actualamount, ");

        // The standard-amount rule depends on isContainDiffer. With it, non-C1 differences and
        // createtype W with difftype M are counted. Without it, only C1 rows are counted, with the
        // opposite sign.
        if (isContainDiffer) {
            select.append("case when biztype = 'A' and difftype <> 'B'" +
                    " and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
            select.append(" when biztype = 'A' and difftype = 'M' and entryentity.accounttype = 'D' " +
                    "and createtype = 'W' then entryentity.adjustamt ");
            select.append(" when biztype = 'B' and difftype <> 'B' and createtype <> 'C1'" +
                    " and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt ");
            select.append(" when biztype = 'B' and difftype = 'M' and entryentity.accounttype = 'D' " +
                    "and createtype = 'W' then 0 - entryentity.adjustamt else 0 end as standardamount ");
        } else {
            select.append("case when biztype = 'A' and createtype = 'C1' and entryentity.accounttype = 'D' " +
                    "then 0 - entryentity.adjustamt ");
            select.append(" when biztype = 'B' and createtype = 'C1' and entryentity.accounttype = 'D' " +
                    "then entryentity.adjustamt else 0 end as standardamount ");
        }
        return select.toString();
    }


    private String getCostDiffFields() {
        StringBuilder select = new StringBuilder();
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costAdjBillSelects = balDimParser.getDetailDimFieldsAndBaseName("cal_stdcostdiffbill", "entryentity");
        if (!costAdjBillSelects.contains("calorg")) {
            select.append("calorg,");
        }
        select.append(costAdjBillSelects);
        select.append("entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,bookdate,entryentity.warehouse.group as warehousegroup,0 as baseqty,");
        select.append("entryentity.accounttype as accounttype,");

        // Difference bills change only the standard amount; the actual amount is fixed at 0.
        select.append("0 as actualamount,");
        select.append("case when biztype = 'A' and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
        select.append(" when biztype = 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt else 0 end as standardamount");
        return select.toString();
    }

    /**
     * 获取调拨单对应的核算成本记录
     *
     * @return 按来源分录分组处理后的调拨数据
     */
    @SuppressWarnings("unchecked")
    private DataSet getTransBillDataSetNew() {
        // srcbizbillentryid is the id shared by both sides of one transfer. Direct and outbound
        // transfers use their own business entry id, inbound transfers use their source entry id,
        // and anything else gets 0.
        String costRecordSelects = "transtype,entry.bizbillentryid bizbillentryid,entry.material materialid,entry.warehouse.group warehousegroup,entry.warehouse warehouse,"
                + "entry.location location,entry.owner owner,costaccount costaccountnumber,bizentityobject,calbilltype,case when bizentityobject='im_transdirbill' then entry.bizbillentryid " +
                "when bizentityobject='im_transinbill' then entry.srcbillentryid when bizentityobject='im_transoutbill' then entry.bizbillentryid else 0L end as srcbizbillentryid" +
                ",billno";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", costRecordSelects);
        rowMeta.getField("srcbizbillentryid").setDataType(DataType.LongType);
        int maxAge = fallPriceParam.getMaxAge();
        List<QFilter> calRecordf = getCostRecordBillFilter(maxAge, curPeriodLastDay);
        calRecordf.add(new QFilter("bizentityobject","in",TRANS_ENTITIES));
        // The calbilltype and quantity conditions are removed from the shared filter, so both the
        // outgoing and the incoming side of each transfer are loaded.
        Iterator<QFilter> iterator = calRecordf.iterator();
        while (iterator.hasNext()){
            QFilter curFilter = iterator.next();
            if(curFilter.getProperty().equals("calbilltype") || curFilter.getProperty().equals("entry.baseqty")){
               iterator.remove();
            }
        }
        DataSet calRecordDs = queryDataSetSplitMatConc("cal_costrecord",
                costRecordSelects, calRecordf, "entry.material", rowMeta,"storageorgunit");
        // Both sides of each transfer are grouped by the shared id for DealTranBillSrcTgtFunction.
        // Its output must provide the transtype, in/out and outcostaccountnumber fields that
        // getCalBillDs selects.
        calRecordDs = calRecordDs.groupBy(new String[] { "srcbizbillentryid" }).reduceGroup(new DealTranBillSrcTgtFunction());
        return calRecordDs;
    }

    private DataSet filterAgeDs(DataSet matBalDs, JoinDataSet matBalDsJoinAcctRecordDs) {
        // Ordinary band (invageto not 999999): keeps records booked, by calendar day, between last
        // day minus invageto and last day minus invagefrom, both inclusive. Example: band 31-60
        // keeps days 31 to 60 before the period end. A null bookdate always passes.
        String ageFromTo = "(bookdate is null or invageto <> 999999 and date(year(bookdate),month(bookdate),day(bookdate)) >= date(year(DATEADD('Day',-invageto,%1$s)),month(DATEADD('Day',-invageto,%1$s)),day(DATEADD('Day',-invageto,%1$s)))  and date(year(bookdate),month(bookdate),day(bookdate)) <=  date(year(DATEADD('Day',-invagefrom,%1$s)),month(DATEADD('Day',-invagefrom,%1$s)),day(DATEADD('Day',-invagefrom,%1$s)))) ";
        // Open-ended band (invageto 999999, invagefrom not 0): keeps records booked within the
        // last invagefrom days, which createProvBill subtracts from the end balance. A band from 0
        // to 999999 keeps only null-bookdate rows.
        String ageCurToFrom = " (bookdate is null or invagefrom <> 0 and invageto = 999999 and date(year(bookdate),month(bookdate),day(bookdate)) >=  date(year(DATEADD('Day',-invagefrom,%1$s)),month(DATEADD('Day',-invagefrom,%1$s)),day(DATEADD('Day',-invagefrom,%1$s))))";

        DataSet matBalAccDs = matBalDsJoinAcctRecordDs.select(matBalDs.getRowMeta().getFieldNames(),
                new String[] { "bookdate", "baseqty", "actualamount", "standardamount" }).finish()
                .filter(String.format(ageFromTo + " or " + ageCurToFrom, getStrToDate(curPeriodLastDay)));
        return matBalAccDs;
    }

    private String getStrToDate(Date date) {
        // Only year, month and day are kept, matching the day-level comparison in filterAgeDs.
        return "to_date('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "','yyyy-MM-dd')";
    }

    /**
     * Joins the group's dimension values with ':' after each, leaving out invageto, so all bands
     * of one group map to the same key. Null values appear as the text "null".
     */
    private String getHasKeyByDims(List<String> orders, Row row) {
        StringBuilder sb = new StringBuilder();
        char interval = ':';
        for (String dim : orders) {
            if (!"invageto".equals(dim) && !StringUtils.isBlank(dim) ) {
                sb.append(row.getString(dim)).append(interval);
            }
        }
        return sb.toString();
    }
}
