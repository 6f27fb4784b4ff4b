/*
 * Builds standard-cost difference bills from grouped cost totals, then saves and audits them.
 * dealCalculatedStdDiff walks each grouped total, finds the matching cost record entry, and reuses
 * one bill per cost record and one bill row per cost record entry through two maps. It turns each
 * total into an adjustment amount and a detail parameter. Rows that net to zero and bills left
 * with no rows are dropped. The rest are saved and then audited with the serialized parameter
 * list; a failed audit throws.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalStdcostdiffbillHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 生产工单--需要生成差异分录处理
 *
 */
public class WfDiffHelper {
    /**
     * The logger is obtained for MaterialCategoryHelper's class, so entries written from here are
     * filed under that class name.
     */
    private static final Log logger = LogFactory.getLog(MaterialCategoryHelper.class);

    /**
     * 计算完成单差异分录生成
     *
     * @param calculatedCostRecordEntry 核算成本记录分录
     * @param totalGroupCost            差异分录汇总
     */
    public void dealCalculatedStdDiff(Map<String, DynamicObject> calculatedCostRecordEntry, Map<String, BigDecimal> totalGroupCost) {
        // Bills are keyed by cost record id followed by the account type string, for example
        // record 1001 gives "1001" plus the type value. Only standard-cost entries reach the map,
        // so this is in effect one bill per cost record.
        Map<String, DynamicObject> costAdjustHeadMap = new HashMap<>(16);
        // Keyed by cost record entry id, so several group keys that point at the same entry add
        // into the same row's adjustamt.
        Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>();
        // Collects one detail parameter per processed key; it is serialized and handed to the
        // audit operation at the end.
        List<CostAdjustDetailParams> paramsList = new ArrayList<>(1024);
        // Row ids are assigned before saving so that each parameter can carry its row's entryid.
        IDGenerator idGen = new IDGenerator("t_cal_stdcostdiffentry");
        for (Map.Entry<String, BigDecimal> groupCostEntry : totalGroupCost.entrySet()) {
            // key 由三段组成，前两段定位核算成本记录分录，第三段为成本子要素id或金额字段名
            String[] keys = groupCostEntry.getKey().split("\\|");
            // The split key must have at least three parts, or indexing keys[2] throws.
            String groupKey = keys[2];
            BigDecimal groupCost = groupCostEntry.getValue();

            long elementId = 0;
            boolean isCalByElement = false;
            try {
                // A numeric third part is read as a cost sub-element id. Any other text is treated
                // as an amount field name on the entry, and its parse failure is logged as an
                // error each time.
                elementId = Long.parseLong(groupKey);
                isCalByElement = true;
            } catch (NumberFormatException e) {
                isCalByElement = false;
                WriteLogHelper.writeErrorLog(logger, "WfDiffHelper-dealCalculatedStdDiff", e);
            }
            BigDecimal adjustCost = groupCost;
            // The check is on the grouped total itself, so a zero total creates no row even when
            // the recorded cost is non-zero.
            if (adjustCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The first two key parts, rejoined with "|", must match the keys of
            // calculatedCostRecordEntry.
            DynamicObject costRecordEntry = calculatedCostRecordEntry.get(keys[0] + "|" + keys[1]);
            if (costRecordEntry == null) {
                continue;
            }

            DynamicObject costRecord = (DynamicObject) costRecordEntry.getParent();
            Long costRecordId = costRecord.getLong("id");
            String accountType = costRecordEntry.getString("accounttype");
            // Entries of any other account type are skipped after the lookup, so no bill is
            // created for them.
            if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                // 仅生成差异单
                continue;
            }

            String adjKey = costRecordId + accountType;
            // 取或生成成本调整单据
            DynamicObject costAdjustHead = costAdjustHeadMap.computeIfAbsent(adjKey, k -> createCostAdjust(costRecord, accountType));
            // 取或生成成本调整单分录
            DynamicObject costAdjustEntry = costAdjustEntryMap.computeIfAbsent(costRecordEntry.getLong("id"), k -> {
                // createCostAdjustEntry already appends the row to the bill's entryentity, so only
                // the id is set here.
                DynamicObject newEntry = createCostAdjustEntry(costAdjustHead, costRecord, costRecordEntry);
                newEntry.set("id", idGen.getId());
                return newEntry;
            });

            if (isCalByElement) {
                // 按成本子要素分组，取对应子要素的核算结果计算差异金额

                // 是否存在对应子要素分录
                boolean hasEntry = false;
                // 成本要素
                long eleId = 0L;
                // Finds the first sub-element row whose costsubelement_id matches. The difference
                // is group total minus sub_actualcost, for example 120 - 100 = 20.
                for (DynamicObject subCostRecordEntry : costRecordEntry.getDynamicObjectCollection("subentrycostelement")) {
                    if (subCostRecordEntry.getLong("costsubelement_id") == elementId) {
                        hasEntry = true;
                        adjustCost = groupCost.subtract(subCostRecordEntry.getBigDecimal("sub_actualcost"));
                        // 成本要素
                        eleId = subCostRecordEntry.getLong("costelement_id");
                        break;
                    }
                }
                // With no matching row, adjustCost stays the full group total and the cost element
                // is looked up from the sub-element id.
                if (!hasEntry) {
                    eleId = CostElementHelper.getCostElementBySub(elementId);
                }
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(adjustCost);
                param.setEntryid(costAdjustEntry.getLong("id"));
                param.setCostElementId(eleId);
                param.setCostSubElementId(elementId);
                String diffType = CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue();
                // The helper uses the order-difference type and adjustCost to fill the
                // type-specific difference amount on the parameter.
                CalStdcostdiffbillHelper.setParamSubDdiffAmt(diffType, adjustCost, param);
                paramsList.add(param);
            } else {
                // 按金额字段计算差异，使用默认材料要素
                adjustCost = groupCost.subtract(costRecordEntry.getBigDecimal(groupKey));
                // Index 1 of the default material elements is used as the cost element and index 0
                // as the sub-element.
                Long[] elementIds = CostElementHelper.getDefaultMaterialElements();
                CostAdjustDetailParams param = new CostAdjustDetailParams();
                param.setAdjustAmt(adjustCost);
                param.setEntryid(costAdjustEntry.getLong("id"));
                param.setCostElementId(elementIds[1]);
                param.setCostSubElementId(elementIds[0]);
                String diffType = CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue();
                CalStdcostdiffbillHelper.setParamSubDdiffAmt(diffType, adjustCost, param);
                paramsList.add(param);
            }
            // Adds this key's difference to the row total, so a row with several keys ends with
            // their sum; that sum decides whether the row survives the removal step.
            costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(adjustCost));
        }
        // 剔除调整金额为0的分录，并剔除无分录的调整单
        removeZeroAmtEntryBill(costAdjustHeadMap);
        // If every row netted to zero, nothing is saved or audited.
        if (costAdjustHeadMap.isEmpty()) {
            return;
        }
        // 保存并审核调整单
        OperateOption option = OperateOption.create();
        // The option is not passed to save; it is used only for the audit call, together with the
        // detail parameters.
        option.setVariableValue("ishasright", "true");
        DynamicObject[] costAdjDycs = costAdjustHeadMap.values().toArray(new DynamicObject[costAdjustHeadMap.size()]);
        // The saved objects returned by save supply the primary keys used for the audit.
        costAdjDycs = SaveServiceHelper.save(costAdjDycs);

        Set<Object> ids = new HashSet<>(costAdjDycs.length);
        for (DynamicObject costAdjDyc : costAdjDycs) {
            ids.add(costAdjDyc.getPkValue());
        }
        // Every collected parameter is serialized, built from the same keys that were summed into
        // the rows.
        String params = SerializationUtils.toJsonString(paramsList);
        option.setVariableValue("CostAdjustDetailParms", params);
        // One audit call covers all saved bills at once.
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill", ids.toArray(new Object[0]), option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // On failure, each error or validation message is appended on its own line, followed by
        // the overall result message, and the whole text is thrown as a business exception.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            msg.append(ResManager.loadKDString("出库核算失败：", "CostAdjustDeleteFunction_2", "fi-cal-business", new Object[0]));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            msg.append(result.getMessage()).append('\n');
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * 创建差异单
     *
     * @param info        ：DynamicObject 核算成本记录
     * @param accountType ：String 账簿类型
     * @return：DynamicObject 差异单
     */
    private DynamicObject createCostAdjust(DynamicObject info, String accountType) {
        // Bill header fields are copied from the cost record. The cost account is loaded from
        // cache to get its calculating org, which is also passed to the bill-number helper.
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        String calbilltype = info.getString("calbilltype");
        // A calbilltype of "IN" selects the supplier as counterparty and biztype A. Any other
        // value, including null, selects the customer and biztype B.
        if ("IN".equals(calbilltype)) {
            costAdjustBill.set("cstype", "bd_supplier");
            costAdjustBill.set("custsupplier", info.get("supplier_id"));
        } else {
            costAdjustBill.set("cstype", "bd_customer");
            costAdjustBill.set("custsupplier", info.get("customer_id"));
        }

        costAdjustBill.set("currency", info.get("localcurrency_id"));
        costAdjustBill.set("bizdate", info.getDate("bizdate"));
        costAdjustBill.set("bookdate", info.getDate("bookdate"));

        if ("IN".equals(info.getString("calbilltype"))) {
            costAdjustBill.set("biztype", "A");
        } else {
            costAdjustBill.set("biztype", "B");
        }

        costAdjustBill.set("billstatus", "B");

        // 创建方式，标准成本账簿单独标记
        costAdjustBill.set("createtype", "F");
        // For a standard-cost account the create type is overwritten from F to X; from
        // dealCalculatedStdDiff this is always the case.
        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            costAdjustBill.set("createtype", "X");
        }

        //costaccount 成本账簿
        costAdjustBill.set("costaccount", info.getLong("costaccount_id"));
        Object accountID = info.get("costaccount_id");
        // Only the calorg field of the cost account is requested from the cache.
        DynamicObject costAccont = BusinessDataServiceHelper.loadSingleFromCache(accountID,
                "cal_bd_costaccount", "calorg");
        //calorg
        costAdjustBill.set("calorg", costAccont.get("calorg"));
        // 单据类型
        costAdjustBill.set("billtype", info.get("billtype_id"));
        // 创建时间
        Date date = TimeServiceHelper.now();
        costAdjustBill.set("createtime", date);
        // 创建人
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        costAdjustBill.set("creator_id", userId);
        // 行政组织
        costAdjustBill.set("adminorg", info.get("adminorg_id"));
        // 生成单据编码
        String number = BillNoHelper.getBillNo("cal_stdcostdiffbill", costAdjustBill, costAccont.get("calorg_id").toString());
        costAdjustBill.set("billno", number);

        return costAdjustBill;
    }

    /**
     * 创建差异单分录
     *
     * @param costAdjustBillHead ：DynamicObject 差异单
     * @param costRecordInfo     ：DynamicObject costRecord核算成本记录
     * @param costRecordEntry    ：DynamicObject costRecordEntry核算成本记录分录
     * @return DynamicObject 差异单分录
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBillHead, DynamicObject costRecordInfo, DynamicObject costRecordEntry) {
        // Both entity types are passed to setExFieldValue so that extra fields can be copied from
        // the cost record entry onto the new row.
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // addNew attaches the row to the bill immediately, so the caller does not add it again.
        DynamicObject entry = costAdjustBillHead.getDynamicObjectCollection("entryentity").addNew();
        entry.set("storageorgunit", costRecordInfo.get("storageorgunit_id"));
        entry.set("material", costRecordEntry.get("material_id"));
        entry.set("lot", costRecordEntry.get("lot"));
        entry.set("warehouse", costRecordEntry.get("warehouse_id"));
        entry.set("location", costRecordEntry.get("location_id"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", costRecordEntry.get("owner_id"));
        entry.set("ecostcenter", costRecordEntry.get("ecostcenter_id"));
        entry.set("assist", costRecordEntry.get("assist_id"));
        entry.set("invbilltype", costRecordInfo.get("billtype_id"));
        // The source business date column is filled from the cost record's bookdate.
        entry.set("invbizdate", costRecordInfo.get("bookdate"));
        entry.set("invbillnum", costRecordInfo.getString("billno"));
        entry.set("inventryseq", costRecordEntry.get("seq"));
        // These three fields link the row back to its source cost record and entry.
        entry.set("invbillid", costRecordInfo.get("id"));
        entry.set("invbizentityobject", "cal_costrecord");
        entry.set("invbillentryid", costRecordEntry.get("id"));
        entry.set("baseunit", costRecordEntry.get("baseunit_id"));
        entry.set("project", costRecordEntry.get("project_id"));
        entry.set("invtype", costRecordEntry.get("invtype_id"));
        entry.set("invstatus", costRecordEntry.get("invstatus_id"));
        entry.set("mversion", costRecordEntry.get("mversion_id"));
        entry.set("tracknumber", costRecordEntry.get("tracknumber"));
        entry.set("configuredcode", costRecordEntry.get("configuredcode"));
        entry.set("noupdatecalfields", costRecordEntry.get("noupdatecalfields"));

        // Runs after the fixed fields are set, so any extra field it copies is set last.
        CommonSettingHelper.setExFieldValue(costAdjustEntityType, costRecordEntityType, entry, costRecordEntry);

        return entry;
    }

    /**
     * 剔除调整金额为0的分录，并剔除无分录的调整单
     *
     * @param costAdjustHeadMap：多维度组合key,成本调整单
     */
    public void removeZeroAmtEntryBill(Map<String, DynamicObject> costAdjustHeadMap) {
        // Explicit iterators are used so that rows and bills can be removed while looping.
        Iterator<Map.Entry<String, DynamicObject>> headIter = costAdjustHeadMap.entrySet().iterator();
        while (headIter.hasNext()) {
            Map.Entry<String, DynamicObject> adjHeadEnt = headIter.next();

            DynamicObject adjHeadDyc = adjHeadEnt.getValue();
            DynamicObjectCollection entryDycs = adjHeadDyc.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> entryDycIter = entryDycs.iterator();
            while (entryDycIter.hasNext()) {
                DynamicObject entryDyc = entryDycIter.next();
                // compareTo treats scaled zeros such as 0.00 as zero, which equals would not.
                if (entryDyc.getBigDecimal("adjustamt").compareTo(BigDecimal.ZERO) == 0) {
                    entryDycIter.remove();
                }
            }

            // Bills left without rows are removed from the caller's map, so the caller's empty
            // check sees the result.
            if (entryDycs.size() < 1) {
                headIter.remove();
            }

        }
    }

}
