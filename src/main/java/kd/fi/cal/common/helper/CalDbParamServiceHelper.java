/*
 * Reads accounting parameters from a key/value table and converts the text to a boolean, integer
 * or decimal. A bundled default is used only when the key has no row at all. Defaults are read
 * once when the class loads. updateParam writes the value to every row with the key, or creates
 * one row if there is none.
 */
package kd.fi.cal.common.helper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 存货核算的数据库参数（cal_dbparam：key/value）。
 * 表中没有某参数时，取随产品发布的默认值（资源 cal/dbparam.json）。
 */
public class CalDbParamServiceHelper {

    private static final Log logger = LogFactory.getLog(CalDbParamServiceHelper.class);

    private static final String ENTITY = "cal_dbparam";

    /**
     * Loaded once at class initialization; a missing or unreadable resource leaves the map empty,
     * so unset keys then read as null.
     */
    private static final Map<String, String> DEFAULTS = loadDefaults();

    /**
     * 字符串参数，未设置时返回 defaultValue
     */
    public static String getString(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 布尔参数（"true"/"1" 为真），未设置时为 false
     */
    public static Boolean getBoolean(String key) {
        String value = getValue(key);
        // A trimmed value of "true" in any case, or "1", is true; anything else, including "yes"
        // or an unset key with no default, is false.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /**
     * 整数参数，未设置时为 null
     */
    public static Integer getInteger(String key) {
        String value = getValue(key);
        // A blank value gives null; a non-numeric value throws NumberFormatException from
        // Integer.valueOf.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    /**
     * 数值参数，未设置时为 null
     */
    public static BigDecimal getBigDecimal(String key) {
        String value = getValue(key);
        return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
    }

    /**
     * 修改（无则新增）参数值
     */
    public static void updateParam(String key, String value, String remark) {
        DynamicObject[] params = BusinessDataServiceHelper.load(ENTITY, "key,value,remark",
                new QFilter("key", "=", key).toArray());
        // With no row yet, a new object is created with the key. If several rows share the key,
        // all of them get the value.
        if (params.length == 0) {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("key", key);
            params = new DynamicObject[] {param};
        }
        for (DynamicObject param : params) {
            param.set("value", value);
            // A null remark leaves existing remarks unchanged.
            if (remark != null) {
                param.set("remark", remark);
            }
        }
        SaveServiceHelper.save(params);
        logger.info("CalDbParamServiceHelper-updateParam:" + key + "=" + value);
    }

    private static String getValue(String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,value",
                new QFilter("key", "=", key).toArray(), "id desc", 1);
        return rows.isEmpty() ? DEFAULTS.get(key) : rows.get(0).getString("value");
    }

    private static Map<String, String> loadDefaults() {
        Map<String, String> defaults = new HashMap<>(64);
        try (InputStream in = CalDbParamServiceHelper.class.getClassLoader().getResourceAsStream("cal/dbparam.json")) {
            if (in != null) {
                JSONObject json = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    // JSON values are stored as strings, so a boolean true becomes "true" and
                    // parses like a table value.
                    defaults.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
        } catch (Exception e) {
            logger.error("CalDbParamServiceHelper-loadDefaults", e);
        }
        return defaults;
    }
}
