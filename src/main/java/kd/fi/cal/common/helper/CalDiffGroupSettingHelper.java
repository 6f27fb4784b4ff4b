/*
 * Reads enabled cost difference group settings, optionally narrowed to one organization. It also
 * works out which amount fields a group bill sums from difference bills, by checking the metadata
 * of both entities.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * 标准成本差异单合并配置（cal_costdiffgroupsetting：业务单据 bizentityobject、业务类型 biztype、适用组织分录 orgentry.org，
 * 组织为空表示全部组织）及合并单（cal_costdiffgroupbill）汇总的金额字段。
 */
public class CalDiffGroupSettingHelper {

    private static final String SETTING = "cal_costdiffgroupsetting";

    /**
     * 合并单按差异单汇总的金额字段：调整金额及各差异类型金额中，差异单与合并单都有的字段（返回可修改的新集合）
     */
    public Set<String> getAmountFields() {
        MainEntityType groupBill = EntityMetadataCache.getDataEntityType("cal_costdiffgroupbill");
        MainEntityType diffBill = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
        Set<String> fields = new LinkedHashSet<>(16);
        fields.add("adjustamt");
        for (String diffType : CostAdjustDetailParams.DIFF_TYPES) {
            fields.add("diff_" + diffType);
        }
        // Insertion order is kept: adjustamt first, then the diff_ fields in DIFF_TYPES order. A
        // field missing from either entity is dropped, such as a diff_ field defined only on the
        // difference bill.
        fields.removeIf(field -> groupBill.findProperty(field) == null || diffBill.findProperty(field) == null);
        return fields;
    }

    /**
     * 启用的合并配置（id、number、bizentityobject.number、biztype、orgentry.org），orgId 不为空时只取适用于该组织的
     */
    public DynamicObjectCollection getAllEnableSetting(Long orgId) {
        QFilter filter = new QFilter("enable", "=", true);
        if (orgId != null) {
            // Org entries equal to 0 are empty, which the setting treats as all organizations, so
            // they match any given orgId.
            filter.and(new QFilter("orgentry.org", "=", orgId).or(new QFilter("orgentry.org", "=", 0L)));
        }
        return QueryServiceHelper.query(SETTING, "id,number,bizentityobject.number,biztype,orgentry.org", filter.toArray());
    }
}
