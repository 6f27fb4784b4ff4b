/*
 * Reads accounting common settings from one record with a fixed ID, creating that record from a
 * bundled JSON resource on first access. Each getter calls getSettingObj, which checks that the
 * record exists and loads it again, so every call costs a query and a load. Comma-separated field
 * settings are split into trimmed, non-blank names. Extension fields are copied between entries
 * only where both entity types define them.
 */
package kd.fi.cal.common.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 存货核算公共设置（cal_setting，固定ID 683799445774680063）：划分依据字段、核算维度字段、
 * 不更新余额的业务类型、零入零出业务类型、采购/委外入库单据、扩展字段、出库核算调整单单据类型等。
 * 表中还没有公共设置时，按随产品发布的默认设置（资源 cal/setting.json）新建。
 */
public class CommonSettingHelper {

    private static final Log logger = LogFactory.getLog(CommonSettingHelper.class);

    private static final String ENTITY = "cal_setting";

    private static final Long SETTING_ID = 683799445774680063L;

    /**
     * 公共设置对象
     */
    public static DynamicObject getSettingObj() {
        // Existence is checked before loading, so a missing setting is created first and
        // loadSingle then reads it.
        if (!QueryServiceHelper.exists(ENTITY, new QFilter("id", "=", SETTING_ID).toArray())) {
            createDefaultSetting();
        }
        return BusinessDataServiceHelper.loadSingle(SETTING_ID, ENTITY);
    }

    /**
     * 划分依据字段（逗号分隔，无首尾逗号）
     */
    public static String getDivideBasisStr() {
        // Joining the split array drops blank parts and outer commas, so ",lot, project," becomes
        // "lot,project".
        return String.join(",", getDivideBasis());
    }

    /**
     * 划分依据字段
     */
    public static String[] getDivideBasis() {
        return splitFields(getSettingObj().getString("dividebasiscols"));
    }

    /**
     * 核算维度字段（逗号分隔，无首尾逗号）
     */
    public static String getCalDimensionStr() {
        return String.join(",", getCalDimension());
    }

    /**
     * 核算维度字段
     */
    public static String[] getCalDimension() {
        return splitFields(getSettingObj().getString("caldimensioncols"));
    }

    /**
     * 不更新核算余额的业务类型ID
     */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> bizTypeIds = new HashSet<>(16);
        // Each entry holds the business type in fbasedataid; null references are skipped.
        for (DynamicObject item : getSettingObj().getDynamicObjectCollection("notupdbalbiztype")) {
            DynamicObject bizType = item.getDynamicObject("fbasedataid");
            if (bizType != null) {
                bizTypeIds.add(bizType.getLong("id"));
            }
        }
        return bizTypeIds;
    }

    /**
     * 公共设置中某类业务单据（purbiztype 采购入库、ominbiztype 委外入库）的实体编码，返回可修改的新集合
     */
    public static Set<String> getBizEntityNumbers(String key) {
        return new HashSet<>(Arrays.asList(splitFields(getSettingObj().getString(key))));
    }

    /**
     * 出库核算生成的成本调整单的单据类型
     */
    public static DynamicObject getCostAdjustOutBillType() {
        return getSettingObj().getDynamicObject("costadjustoutbilltype");
    }

    /**
     * 需要在核算单据间携带的扩展字段，返回可修改的新集合
     */
    public static Set<String> getExFieldSet() {
        return new HashSet<>(Arrays.asList(splitFields(getSettingObj().getString("exfields"))));
    }

    /**
     * 按公共设置的扩展字段，把来源分录的值携带到目标分录（两边实体都有的字段才携带）
     */
    public static void setExFieldValue(MainEntityType targetType, MainEntityType srcType, DynamicObject targetEntry,
            DynamicObject srcEntry) {
        setExFieldValue(getExFieldSet(), targetType, srcType, targetEntry, srcEntry);
    }

    /**
     * 把来源分录中给定扩展字段的值携带到目标分录（两边实体都有的字段才携带）
     */
    public static void setExFieldValue(Set<String> exFieldSet, MainEntityType targetType, MainEntityType srcType,
            DynamicObject targetEntry, DynamicObject srcEntry) {
        // A null set or null entries make this a no-op; values are copied as they are, including
        // nulls.
        if (exFieldSet == null || targetEntry == null || srcEntry == null) {
            return;
        }
        for (String field : exFieldSet) {
            // A field defined on only one of the two entities is not copied.
            if (targetType.findProperty(field) != null && srcType.findProperty(field) != null) {
                targetEntry.set(field, srcEntry.get(field));
            }
        }
    }

    /**
     * Splits on commas, trims each part and drops blank parts; a null string gives an empty array.
     */
    private static String[] splitFields(String cols) {
        List<String> fields = new ArrayList<>(16);
        if (cols != null) {
            for (String field : cols.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    /**
     * synchronized plus the re-check stop concurrent callers in this JVM from saving the default
     * twice; the lock does not cover other JVMs.
     */
    private static synchronized void createDefaultSetting() {
        if (QueryServiceHelper.exists(ENTITY, new QFilter("id", "=", SETTING_ID).toArray())) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        try (InputStream in = CommonSettingHelper.class.getClassLoader().getResourceAsStream("cal/setting.json")) {
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                // Each JSON key is set as a property with its raw JSON value, so the keys must
                // match the setting's properties.
                setting.set(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            // A missing or unparseable resource is only logged, and the record is still saved
            // below with the fixed ID and whatever values were already set.
            logger.error("CommonSettingHelper-createDefaultSetting", e);
        }
        // The id is set after the JSON values, so the resource cannot override the fixed ID.
        setting.set("id", SETTING_ID);
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }
}
