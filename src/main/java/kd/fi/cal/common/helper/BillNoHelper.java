package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 核算单据编号：按实体的编码规则生成。
 */
public class BillNoHelper {

    /**
     * 按实体编码规则为单据生成编号
     *
     * @param entity 实体标识
     * @param bill   单据
     * @param orgId  编码规则适用的组织（核算组织）
     */
    public static String getBillNo(String entity, DynamicObject bill, String orgId) {
        return CodeRuleServiceHelper.getNumber(entity, bill, orgId);
    }
}
