/*
 * Interprets an entry's cost-price source string, which can record several sources in sequence,
 * and deduplicates source update parameters. The enum supplies the source values and extracts the
 * last, current one.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;

/**
 * 成本价来源（分录 costpricesource，多个来源依次记录，最后一个为当前来源）的判断。
 */
public class CostPriceSourceTypeHelper {

    /**
     * 成本已由费用计算（费用分摊、暂估费用）更新过：此时同步不再改写成本价来源
     *
     * @param type            同步类型
     * @param costpricesource 分录的成本价来源
     */
    public static boolean isUpdateFromExpCalcute(String type, String costpricesource) {
        // Null or empty means no source was recorded, so the answer is false.
        if (costpricesource == null || costpricesource.isEmpty()) {
            return false;
        }
        // This is a substring match, so either expense source anywhere in the string counts, not
        // only the last one; type plays no part in the result.
        return costpricesource.contains(CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue())
                || costpricesource.contains(CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
    }

    /**
     * 拆卸单、调整单的成本为单据指定：这类单据的成本不按取价或成组重新计算
     */
    public static boolean checkDisassemAdjustCostprice(String bizEntityObject, String costpricesource) {
        // Both the bill entity and a document-specified current source are required.
        boolean disassemAdjust = "im_disassemblebill".equals(bizEntityObject) || "im_adjustbill".equals(bizEntityObject);
        return disassemAdjust && checkCostpricesource(costpricesource);
    }

    /**
     * 当前成本价来源是否单据指定（手工指定的成本）
     */
    public static boolean checkCostpricesource(String costpricesource) {
        if (costpricesource == null || costpricesource.isEmpty()) {
            return false;
        }
        // Only the last source counts, so a document specification followed by another source
        // gives false.
        String last = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        return CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(last);
    }

    /**
     * 成本价来源更新参数 {来源, 是否指定成本, 分录ID}：同一分录只保留最后一次，来源为空的不更新
     */
    public static List<Object[]> getUpdateCostPriceSourceParams(List<Object[]> updateCostPricesParams) {
        // The map is keyed by entry ID (param[2]), so a later param replaces an earlier one while
        // first-seen order is kept. For example, (A, x, 7) then (B, y, 7) leaves only B.
        Map<Object, Object[]> entryParams = new LinkedHashMap<>(updateCostPricesParams.size());
        for (Object[] param : updateCostPricesParams) {
            if (param[0] != null && !param[0].toString().isEmpty()) {
                entryParams.put(param[2], param);
            }
        }
        return new ArrayList<>(entryParams.values());
    }
}
