/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters, from the data (entity bos_appparam: application id, view type,
 * organisation, account book, key, and the value as JSON text: {@code true}, {@code 5},
 * {@code "A"}, ...). A row with organisation 0 holds for every organisation that has none of its
 * own; a row with no view type for every view. No row: null.
 */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId(), key);
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long actBookId, String key) {
        long org = orgId == null ? 0L : orgId;
        long book = actBookId == null ? 0L : actBookId;
        QFilter filter = new QFilter("appid", "=", appId).and(new QFilter("paramkey", "=", key))
                .and(new QFilter("org", "in", new Long[] {org, 0L}));
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,viewtype,actbook,paramvalue",
                filter.toArray())) {
            String rowView = row.getString("viewtype");
            boolean anyView = rowView == null || rowView.trim().isEmpty();
            if (!anyView && viewType != null && !viewType.equals(rowView.trim())
                    || row.getLong("actbook") != 0L && row.getLong("actbook") != book) {
                continue;
            }
            int score = (row.getLong("org") == org ? 4 : 0) + (anyView ? 0 : 2) + (row.getLong("actbook") == 0L ? 0 : 1);
            if (score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        String value = best == null ? null : best.getString("paramvalue");
        return value == null || value.trim().isEmpty() ? null : JSON.parse(value);
    }
}
