/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * A balance update rule: which bills (entity, filter) add which of their fields to which fields
 * of a balance table, through which plug-ins. Read from the product's settings
 * ({@code host/balance.json}, see {@code kd.bos.standin.host.BalanceSettings}). The field map goes
 * from a balance field to the source: a field path of the bill ({@code entry.baseqty}) or an
 * expression over the bill ({@code case when calbilltype = 'IN' then entry.baseqty else 0 end}).
 */
public class UpdateRule {

    private final String id;
    private final String ruleNo;
    private final String balanceNo;
    private final String entityNumber;
    private final boolean enable;
    private final String periodPolicy;
    private final String perQtyType;
    private final String filter;
    private final Map<String, String> targetSrcColMap = new LinkedHashMap<>();
    private final Map<String, String> srcColFullNameMap = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();

    public UpdateRule(JSONObject json) {
        this.id = json.getString("id");
        this.ruleNo = json.containsKey("number") ? json.getString("number") : id;
        this.balanceNo = json.getString("balance");
        this.entityNumber = json.getString("entity");
        this.enable = !Boolean.FALSE.equals(json.getBoolean("enable"));
        this.periodPolicy = json.getString("periodPolicy");
        this.perQtyType = json.getString("perQtyType");
        this.filter = json.getString("filter");
        JSONObject fields = json.getJSONObject("fields");
        for (String target : fields.keySet()) {
            String source = fields.getString(target).trim();
            targetSrcColMap.put(target, source);
            srcColFullNameMap.put(source, source);
        }
        JSONArray list = json.getJSONArray("plugins");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                plugins.add(list.getString(i));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getRuleNo() {
        return ruleNo;
    }

    public String getBalanceNo() {
        return balanceNo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    /** "3": the rule gives opening balances (period 0). */
    public String getPeriodPolicy() {
        return periodPolicy;
    }

    public String getPerQtyType() {
        return perQtyType;
    }

    /** The rule's condition on the bills ("1 = 1" when it has none). */
    public QFilter getFilter() {
        return QFilter.of(filter == null || filter.trim().isEmpty() ? "1 = 1" : filter);
    }

    /** Balance field to the source (field path or expression) it is taken from. */
    public Map<String, String> getTargetSrcColMap() {
        return Collections.unmodifiableMap(targetSrcColMap);
    }

    /** Source, as named in the field map, to the full path it is read by. */
    public Map<String, String> getSrcColFullNameMap() {
        return Collections.unmodifiableMap(srcColFullNameMap);
    }

    /** The class names of the rule's plug-ins (IBalanceUpdatePlugin). */
    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }
}
