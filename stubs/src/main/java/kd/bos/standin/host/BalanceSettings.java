/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The balance tables and update rules: settings of the product, {@code host/balance.json} on the
 * classpath (and {@code host/balance-standin.json} for a stand-in's own), each
 * <pre>
 * { "tables": [ { "number": "cal_bal", "type": "period", "entity": "cal_bal",
 *                 "period": "period", "endperiod": "endperiod", "keycol": "keycol",
 *                 "snapshot": "cal_bal_snapshot",
 *                 "fields": { "costaccount": "MAIN", "material": "DIM", "baseqty_in": "IN",
 *                             "baseqty_out": "OUT", "baseqty_bal": "BAL" } } ],
 *   "rules":  [ { "id": "1001", "number": "CAL_BAL_COSTRECORD", "balance": "cal_bal",
 *                 "entity": "cal_costrecord_subentity", "enable": true, "periodPolicy": "1",
 *                 "perQtyType": "1", "filter": "billstatus = 'C'",
 *                 "plugins": ["kd.fi.cal.business.balance.StdCostDiffBillBalanceUpdatePlugin"],
 *                 "fields": { "billid": "id", "entryid": "entry.id", "per_year": "period.periodyear",
 *                             "per_month": "period.periodnumber", "material": "entry.material",
 *                             "baseqty_in": "case when calbilltype = 'IN' then entry.baseqty else 0 end" } } ] }
 * </pre>
 * A rule's fields name the balance fields (and the extra columns its transforms read) with the
 * field path or expression of the bill they come from; {@code billid} (default {@code id}) names
 * the bill, {@code per_year} and {@code per_month} the period (rules with periodPolicy "3" give
 * the opening, period 0). A BAL field {@code x_bal} moves with what the rule gives it and with
 * {@code x_in} minus {@code x_out}; an INIT field {@code x} holds the balance of {@code x_bal} that its
 * period opens with. Rule ids are numbers (the ids of the bal_balanceupdaterule rows).
 * {@link #install()} writes the tables and rules as rows of bal_balanceinfo and
 * bal_balanceupdaterule, where code reads them; a table whose row has custstatus "1" is stopped:
 * bills no longer update it (recalculation still does).
 */
public final class BalanceSettings {

    private static volatile BalanceSettings current;

    private final Map<String, BalanceTB> tables = new LinkedHashMap<>();
    private final List<UpdateRule> rules = new ArrayList<>();
    private final Map<String, Boolean> stopped = new ConcurrentHashMap<>();

    private BalanceSettings() {
        for (String resource : new String[] {"host/balance.json", "host/balance-standin.json"}) {
            try {
                Enumeration<URL> urls = BalanceSettings.class.getClassLoader().getResources(resource);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        JSONArray t = json.getJSONArray("tables");
                        for (int i = 0; t != null && i < t.size(); i++) {
                            BalanceTB tb = new BalanceTB(t.getJSONObject(i));
                            tables.put(tb.getNumber(), tb);
                        }
                        JSONArray r = json.getJSONArray("rules");
                        for (int i = 0; r != null && i < r.size(); i++) {
                            rules.add(new UpdateRule(r.getJSONObject(i)));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the balance settings " + resource + ": " + e.getMessage(), e);
            }
        }
    }

    public static BalanceSettings get() {
        if (current == null) {
            synchronized (BalanceSettings.class) {
                if (current == null) {
                    current = new BalanceSettings();
                }
            }
        }
        return current;
    }

    /** Forgets what was read (the settings and the tables' stopped state), to read it again. */
    public static void reset(String table) {
        BalanceSettings s = current;
        if (s != null) {
            if (table == null) {
                current = null;
            } else {
                s.stopped.remove(table);
            }
        }
    }

    public BalanceTB table(String number) {
        BalanceTB tb = tables.get(number);
        if (tb == null) {
            throw new IllegalArgumentException("No balance table " + number + " in host/balance.json");
        }
        return tb;
    }

    public Set<String> tableNumbers() {
        return Collections.unmodifiableSet(tables.keySet());
    }

    public List<UpdateRule> rules() {
        return Collections.unmodifiableList(rules);
    }

    public UpdateRule rule(String id) {
        for (UpdateRule rule : rules) {
            if (rule.getId().equals(id)) {
                return rule;
            }
        }
        throw new IllegalArgumentException("No balance update rule " + id + " in host/balance.json");
    }

    /** Whether bills no longer update the table (its bal_balanceinfo row has custstatus "1"). */
    public boolean isStopped(String table) {
        return stopped.computeIfAbsent(table, t -> {
            DynamicObject row = QueryServiceHelper.queryOne("bal_balanceinfo", "custstatus",
                    new QFilter("number", "=", t).toArray());
            return row != null && "1".equals(row.getString("custstatus"));
        });
    }

    /** Writes the tables and rules that are not there yet as rows of bal_balanceinfo and bal_balanceupdaterule. */
    public static void install() {
        BalanceSettings s = get();
        List<DynamicObject> rows = new ArrayList<>();
        for (BalanceTB tb : s.tables.values()) {
            if (!QueryServiceHelper.exists("bal_balanceinfo", new QFilter("number", "=", tb.getNumber()).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bal_balanceinfo");
                row.set("id", tb.getNumber());
                row.set("number", tb.getNumber());
                row.set("custstatus", "0");
                rows.add(row);
            }
        }
        for (UpdateRule rule : s.rules) {
            long id = Long.parseLong(rule.getId());
            if (!QueryServiceHelper.exists("bal_balanceupdaterule", new QFilter("id", "=", id).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bal_balanceupdaterule");
                row.set("id", id);
                row.set("number", rule.getRuleNo());
                row.set("sourceentitynumber", rule.getEntityNumber());
                row.set("balancetablenumber", rule.getBalanceNo());
                row.set("custstatus", rule.isEnable() ? "1" : "0");
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
