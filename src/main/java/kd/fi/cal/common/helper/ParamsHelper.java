/*
 * Reads settings for inventory costing: application parameters per accounting organization, a
 * cost-account policy flag, and active cost-collection rules grouped by cost account and
 * organization. Application parameters come from the parameter cache, and a null result falls back
 * to defaults parsed from a JSON class-path resource. Those defaults are read once, when the class
 * initializes. getMultifactoryaccountByCalOrg builds on getAppParam and so gets the same fallback.
 */
package kd.fi.cal.common.helper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 存货核算的应用参数（按核算组织）、成本账簿的核算政策参数、成本归集规则（cal_bd_costtypeorg）。
 * 核算组织未设置的应用参数取随产品发布的默认值（资源 cal/appparam.json）。
 */
public class ParamsHelper {

    private static final Log logger = LogFactory.getLog(ParamsHelper.class);

    /**
     * 存货核算应用
     */
    private static final String APP_ID = "/KIUHEXROK3D";

    /**
     * Filled once at class initialization. If the resource is missing or cannot be parsed, the map
     * stays empty and unset keys yield null.
     */
    private static final Map<String, Object> DEFAULTS = loadDefaults();

    /**
     * 核算组织的存货核算应用参数
     */
    public static Object getAppParam(Object calOrgId, String key) {
        Object value = null;
        if (calOrgId != null) {
            // The organization id may be any object and is converted through its string form, so a
            // non-numeric value throws NumberFormatException.
            AppParam appParam = new AppParam(APP_ID, Long.valueOf(calOrgId.toString()));
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        }
        // A null organization skips the lookup entirely and returns the bundled default for the
        // key.
        return value == null ? DEFAULTS.get(key) : value;
    }

    /**
     * 核算组织是否多工厂核算（按库存组织取成本类型）
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calOrgId) {
        Object value = getAppParam(calOrgId, "multifactoryaccount");
        // Only a string equal to "true", ignoring case, counts as true; a missing value or any
        // other text gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 成本账簿是否按成本要素核算（核算政策 calbycostelement）
     */
    public static Boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement as calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing cost account gives false rather than null, even though the return type is
        // Boolean.
        return acct != null && acct.getBoolean("calbycostelement");
    }

    /**
     * 组织的成本归集规则：key 为 成本账簿ID@组织ID（库存组织的规则按库存组织，其余按核算组织），值为规则行
     * （effectdate、invaliddate、costtype.id 等）
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        Map<String, Set<DynamicObject>> result = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // A rule is fetched if either its accounting or its storage organization is requested; the
        // loop below keeps only rows whose effective organization is in the set.
        QFilter filter = new QFilter("calorg", "in", orgIds).or(new QFilter("storageorgunit", "in", orgIds));
        filter.and("bizstatus", "=", "1");
        // Rows arrive newest effective date first, but they are stored in HashSets, so callers
        // cannot rely on that order within a key.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg",
                "id,costaccount,calorg,storageorgunit,costtype,costtype.id,costtype.currency.amtprecision,effectdate,invaliddate",
                filter.toArray(), "effectdate desc")) {
            long storageOrgId = row.getLong("storageorgunit");
            // The storage organization takes priority. A row with storage org 300 and accounting
            // org 100 counts as org 300, and with storage org 0 as org 100. So a row fetched
            // through its accounting org but carrying an unrequested storage org is dropped.
            long orgId = storageOrgId != 0L ? storageOrgId : row.getLong("calorg");
            if (orgIds.contains(orgId)) {
                // Example key: cost account 55 and organization 300 give "55@300".
                result.computeIfAbsent(row.getLong("costaccount") + "@" + orgId, k -> new HashSet<>(4)).add(row);
            }
        }
        return result;
    }

    private static Map<String, Object> loadDefaults() {
        Map<String, Object> defaults = new HashMap<>(32);
        // The resource is read from the class path as UTF-8. Any failure is only logged, and the
        // defaults map stays empty.
        try (InputStream in = ParamsHelper.class.getClassLoader().getResourceAsStream("cal/appparam.json")) {
            if (in != null) {
                defaults.putAll(JSON.parseObject(new String(in.readAllBytes(), "UTF-8")));
            }
        } catch (Exception e) {
            logger.error("ParamsHelper-loadDefaults", e);
        }
        return defaults;
    }
}
