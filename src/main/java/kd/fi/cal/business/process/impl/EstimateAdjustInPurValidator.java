/*
 * Narrows a cost-record dataset for estimate adjustment: inbound rows whose bizentityobject is a
 * purchase business entity are checked, and all other rows pass through. Purchase inbound rows are
 * dropped when their costing organization has ap_estimation on. They are also dropped when a
 * purchase estimate-adjust cost adjustment entry for the record is booked in or after the given
 * period. The constructor loads the purchase entity numbers that filterQueryData uses, and
 * getEstimateSetting supplies the per-organization switch.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 暂估调整单（暂估回冲）的校验逻辑
 *
 *
 */
public class EstimateAdjustInPurValidator {

    /**
     * Entity numbers read from the purbiztype setting; a row is treated as a purchase receipt only
     * if its bizentityobject is in this set.
     */
    private Set<String> purchaseBills;

    public EstimateAdjustInPurValidator(){
        this.purchaseBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
    }

    /**
     * 过滤出合法的
     * @param costRecords 传入的数据
     * @param yearPeriod 年期间（年*100+月）
     * @return 排除在该期间及之后已生成暂估调整单的采购入库记录后的数据
     */
    public DataSet filterQueryData(DataSet costRecords, int yearPeriod) {
        // A null or empty input is returned as is. Copies are read here and below because the same
        // dataset is filtered again later.
        if (costRecords == null || costRecords.copy().isEmpty()) {
            return costRecords;
        }
        List<Long> legalCostRecordIds = new ArrayList<>(16);
        List<Long> otherCostRecordIds = new ArrayList<>(16);
        for (Row costRecord : costRecords.copy()) {
            String calbilltype = costRecord.getString("calbilltype");
            String bizObject = costRecord.getString("bizentityobject");
            Long calOrgId = costRecord.getLong("calorg.id");
            // Purchase inbound rows go to the period check unless their organization's
            // ap_estimation flag is set. Flagged rows are skipped, land in neither list and so
            // disappear from the result.
            if (purchaseBills.contains(bizObject) && "IN".equals(calbilltype)) {
                if (getEstimateSetting(calOrgId)) {
                    continue;
                }
                legalCostRecordIds.add(costRecord.getLong("id"));
            } else {
                otherCostRecordIds.add(costRecord.getLong("id"));
            }
        }
        DataSet omInPurchaseCostRecord = null;
        DataSet otherCostRecord = null;
        if (!legalCostRecordIds.isEmpty()) {
            omInPurchaseCostRecord = costRecords.copy().filter(new QFilter("id", QCP.in, legalCostRecordIds).toString());
        }
        if (!otherCostRecordIds.isEmpty()) {
            otherCostRecord = costRecords.copy().filter(new QFilter("id", QCP.in, otherCostRecordIds).toString());
        }
        // Both lists are empty only when every row was a flagged purchase inbound row, so an empty
        // dataset with the input's row meta is returned rather than null.
        if (legalCostRecordIds.isEmpty() && otherCostRecordIds.isEmpty()) {
            // 如果全是满足条件的数据，直接返回空数据集即可
            RowMeta rowMeta = costRecords.getRowMeta();
            return Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
        }
        Set<Long> costRecordIds = new HashSet<>(16);
        if (omInPurchaseCostRecord != null) {
            for (Row costRecord : omInPurchaseCostRecord.copy()) {
                long costRecordId = costRecord.getLong("id");
                costRecordIds.add(costRecordId);
            }
        }
        List<Long> illegalCostRecordIds = new ArrayList<>(16);
        if (omInPurchaseCostRecord != null && !omInPurchaseCostRecord.copy().isEmpty()) {
            // Looks up cost adjustment entries created as purchase estimate adjustments whose
            // invbillid points back to one of the collected cost records.
            QFilter bizObjectFilter = new QFilter("entryentity.invbizentityobject", QCP.equals, "cal_costrecord");
            QFilter idFilter = new QFilter("entryentity.invbillid", QCP.in, costRecordIds);
            QFilter createTypeFilter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue());
            String costAdjustSelect = "id,checkstrikeaccount,createtype,bookdate,entryentity.id,entryentity.invbillid,entryentity.invbillentryid,entryentity.invbizentityobject";
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costadjust_subentity", costAdjustSelect, new QFilter[]{bizObjectFilter, idFilter, createTypeFilter}, null);
            for (Row costAdjust : dataSet) {
                Date bookdate = costAdjust.getDate("bookdate");
                long costRecordId = costAdjust.getLong("entryentity.invbillid");
                int curPeriod = DateUtils.getMonth(bookdate);
                int curYear = DateUtils.getYear(bookdate);
                // An adjustment booked in or after the requested period blocks its record. With
                // yearPeriod 202403, a bookdate whose year*100+month is 202405 marks the record
                // illegal, while 202402 does not.
                if (yearPeriod <= curYear * 100L + curPeriod) {
                    illegalCostRecordIds.add(costRecordId);
                }
            }
        }
        // 初始为采购入库的数据
        costRecords = omInPurchaseCostRecord;
        // Removes the blocked records; if none are blocked, the whole purchase subset is kept.
        if (omInPurchaseCostRecord != null && !illegalCostRecordIds.isEmpty()) {
            omInPurchaseCostRecord = omInPurchaseCostRecord.copy().filter(new QFilter("id", QCP.not_in, illegalCostRecordIds).toString());
            costRecords = omInPurchaseCostRecord;
        }
        // Non-purchase rows are unioned back in; when no purchase subset was built, only the other
        // rows are returned.
        if (otherCostRecord != null) {
            if (omInPurchaseCostRecord != null) {
                costRecords = omInPurchaseCostRecord.union(otherCostRecord);
            } else {
                costRecords = otherCostRecord;
            }
        }

        return costRecords;
    }

    /**
     * Reads ap_estimation for the organization from the cached app parameters; a missing value
     * counts as false.
     */
    private Boolean getEstimateSetting(Long calOrgId) {
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation") == null ? Boolean.FALSE
                : (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation");
    }
}
