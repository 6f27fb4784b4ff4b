/*
 * Computes expiry-based inventory fall-price provisions. getExtractDataSet joins setting rows to
 * opening balances and current-period provision quantities, keeps only expiry rows that fall in
 * each row's expiry range, totals them and attaches standard costs and earlier provision entries.
 * createProvBill then prices each resulting row, drops empty ones and saves a single provision
 * bill holding the rest. getExpityDs reads inherited state (the current period's last day, the
 * provisioned material ids and the inventory org ids), so it only works once the base class has
 * filled that state.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;

public class FallPriceExpiryProvCal extends AbstractFallPriceProvCal{

    public FallPriceExpiryProvCal(FallPriceSettingParam fallPriceParam, FallPriceExtractParam fallPriceExtractParam){
        super(fallPriceParam, fallPriceExtractParam);
    }

    @Override
    public DataSet getExtractDataSet(){
        DataSet settingDs = getSettingDs();
        String[] settingDsFields = settingDs.getRowMeta().getFieldNames();
        //按设置维度、计算维度、计算范围分组，方便找标准数据.获取计算维度
        Set<String> settingBalGroupDims = getSetAndBalGroupDims(settingDsFields);
        //按（设置维度、期初）关联查询期初
        DataSet balDs = getPeriodBalDs();
        //获取当前存货计算范围设置，根据计算范围遍历原材料成本单价,封装为Params
        Map<String, List<Map<String, Object>>> paramsMap = buildGetStdParams(balDs);
        // Setting rows are matched to balances on the grouped setting and calculation dimensions,
        // so each material balance carries the setting that governs it.
        DataSet matBalDs = settingJoinBalDs(settingDs,settingBalGroupDims,balDs);
        //获取本期跌价计提-方法计算物料数量, 获取物料和计算维度，按计算维度汇总 -本期计提数量
        DataSet curProvRevDs = getCurPeriodProvRecMatDs();
        matBalDs = setBalJoinCurProvRevDs(matBalDs,curProvRevDs);
        //关联过期日期数据，按过期日期区间过滤期初数据
        DataSet matBalAccDs = getExpityDs(matBalDs);

        // The grouping keys are the balance fields after the provision join, so several expiry
        // rows for one balance collapse into one row with summed baseqty.
        String[] fieldNames = matBalDs.getRowMeta().getFieldNames();
        // actualamount and standardamount arrive as constant zeros from getExpityDs, so their sums
        // stay zero until later steps fill costs.
        matBalAccDs = matBalAccDs.groupBy(fieldNames).sum("baseqty").sum("actualamount").sum("standardamount").finish();
        matBalAccDs = getStdMatCost(matBalAccDs, settingBalGroupDims,paramsMap);
        matBalAccDs = matBalAccJoinProvBillDs(matBalAccDs);
        return matBalAccDs;
    }
    @Override
    public String createProvBill(DataSet matBalAccDs){
        // When provall is false, entries whose required and existing amounts are both zero are
        // left out of the bill.
        Boolean provAll = (Boolean) ParamsHelper.getAppParam(fallPriceExtractParam.getCalOrgId(),"provall");
        String provBillNo = "";
        DynamicObject provDyc = new DynamicObject(EntityMetadataCache.getDataEntityType("cal_price_provbill"));
        // The bill number is fetched before any entries are built, but it is only written to the
        // bill if at least one entry is kept.
        String number = CodeRuleServiceHelper.getNumber("cal_price_provbill", provDyc, null);
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("请设置跌价计提单的编号规则。", "FallPriceExtractor_4", "fi-cal-business"));
        }
        DynamicObjectCollection entryDycs = provDyc.getDynamicObjectCollection("entry");
        List<Object[]> entryIds = new ArrayList<>(16);
        int seq = 1;
        for (Row row : matBalAccDs) {
            DynamicObject entryDyc = new DynamicObject(entryDycs.getDynamicObjectType());
            setFixEntryInfo(seq, row, entryDyc);
            BigDecimal endQty = row.getBigDecimal("periodendqty");
            if (endQty == null) {
                endQty = BigDecimal.ZERO;
            }
            BigDecimal periodActualCost = row.getBigDecimal("periodendactualcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendactualcost");
            BigDecimal periodEndStandardCost = row.getBigDecimal("periodendstandardcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendstandardcost");
            BigDecimal periodEndCost = periodActualCost.add(periodEndStandardCost);
            int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
            BigDecimal endPrice = BigDecimal.ZERO;
            // Unit price is period-end cost over period-end quantity, e.g. 1000 / 40 =
            // 25.0000000000; a zero quantity or zero cost leaves the price at zero and avoids
            // dividing by zero.
            if (endQty.compareTo(BigDecimal.ZERO) != 0
                    && periodEndCost.compareTo(BigDecimal.ZERO) != 0) {
                endPrice = periodEndCost.divide(endQty, 10, RoundingMode.HALF_UP);
            }
            BigDecimal curBaseQty = row.getBigDecimal("baseQty");
            // Amount is that price times this row's base quantity, rounded to currency precision,
            // e.g. 25 × 3 = 75.00 at precision 2.
            BigDecimal curAmount = endPrice.multiply(curBaseQty).setScale(amtPrecision, RoundingMode.HALF_UP);
            entryDyc.set("amount", curAmount);
            entryDyc.set("baseQty", curBaseQty);
            entryDyc.set("baseprice",endPrice);
            //计算实际余额
            calRealAmt(row, entryDyc);
            Long preEntryId = row.getLong("entryid");
            // A null or zero entryid means the row has no earlier provision entry to update.
            boolean exitPreEntry = preEntryId != null && !preEntryId.equals(0L);
            BigDecimal reqAmount = entryDyc.getBigDecimal("requireamount");
            BigDecimal hasAmount = entryDyc.getBigDecimal("hasamount");
            boolean isReqAmtHasAmtZero = (reqAmount.compareTo(BigDecimal.ZERO) == 0) && (hasAmount.compareTo(BigDecimal.ZERO) == 0);
            if (!provAll && isReqAmtHasAmtZero) {
                continue;
            }
            // Rows with both zero quantity and zero amount are dropped whatever provall says.
            boolean isQtyAmtZero = curBaseQty.compareTo(BigDecimal.ZERO) == 0 && curAmount.compareTo(BigDecimal.ZERO) == 0;
            if (isQtyAmtZero) {
                continue;
            }
            setZeroValue(provAll, entryDyc, curBaseQty, curAmount, reqAmount);
            // Earlier entry ids are paired with the current period number so
            // updateLastProvEndPeriod can record this period against them.
            if (exitPreEntry) {
                entryIds.add(new Object[]{fallPriceExtractParam.getCurrentPeriodNum(), preEntryId});
            }
            // seq only advances for kept entries, so entry sequence numbers stay contiguous.
            seq++;
            entryDycs.add(entryDyc);
        }
        // With no kept entries nothing is saved and an empty bill number is returned.
        if (entryDycs.size() > 0) {
            provBillNo = number;
            setBillHeadInfo(provDyc, provBillNo);
            SaveServiceHelper.save(new DynamicObject[]{provDyc});
        }
        if (entryIds.size() > 0) {
            updateLastProvEndPeriod(entryIds);
        }
        return provBillNo;
    }
    /**根据过期日期设置方案，取过期日期，设置期初过滤**/
    protected DataSet getExpityDs(DataSet matBalDs){
        String[] joinDims = getSetAndProvDims();
        // A set is used so that repeated dimension names become a single join key.
        Set<String> joinDimDists = new HashSet<>(Arrays.asList(joinDims));
        FallPriceExpiryDateHelper expiryDateHelper = new FallPriceExpiryDateHelper(curPeriodLastDay, joinDimDists,fallPriceExtractParam.getCurrentPeriodNum());
        expiryDateHelper.setMatIds(curSettingProvMatIdsCache);
        expiryDateHelper.setInvOrgIds(curProvInvOrgIds);
        DataSet expiryDateDs = expiryDateHelper.getExpiryDateDs();
        JoinDataSet matBalJoinExpiryDs = matBalDs.join(expiryDateDs);

        joinOnDims(joinDimDists.toArray(new String[0]), matBalJoinExpiryDs);
        // Material is always a join key; the warehouse group is added only for the warehousegroup
        // extract way.
        matBalJoinExpiryDs.on("balmaterial", "balmaterial");
        if ("warehousegroup".equals(fallPriceParam.getExtractWay())) {
            matBalJoinExpiryDs.on("warehousegroup", "balwaregroup");
        }

        // Output keeps every balance field plus the expiry-side day and quantity; rows are kept
        // when they have no expiry day or when the day lies within the inclusive expirydatefrom to
        // expirydateto range.
        DataSet matBalAccDs = matBalJoinExpiryDs.select(matBalDs.getRowMeta().getFieldNames(),
                        new String[]{"expirydateday", "baseqty", "0.0 as actualamount", "0.0 as standardamount"})
                .finish().filter("expirydateday is null or (expirydatefrom <= expirydateday and expirydateday <= expirydateto)");
        return matBalAccDs;
    }

}
