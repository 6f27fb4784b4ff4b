/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.host.BalanceSettings;
import kd.bos.standin.host.Host;
import kd.bos.standin.orm.Operations;

/**
 * The balance update engine. For a rule and some bills it reads the rule's fields of the bills
 * (one row per row of the deepest entry the rule names), runs the transforms the rule's plug-ins
 * add, and adds each row's amounts into the balance row of its dimensions and period: the period's
 * occurrence fields, and the balance fields of that row and of every later row of the same
 * dimensions (and the opening field x of a balance field x_bal of the later rows). What each
 * bill added is kept in the balance's snapshot (status A), so that {@link #reverse} takes exactly
 * that back (status B). Updating a bill again first takes back what
 * it added before. The operations {@code updatebal} and {@code updatebal_reverse} of any entity run
 * the enabled rules of the entity, on the balance tables that are not stopped; the operations
 * {@code disable} and {@code enable} of bal_balanceinfo stop and start a table.
 */
public class BalanceUpdateManager {

    private static final int END = 999999;

    static {
        Operations.register("*", "updatebal", (entity, objects, option, result) -> {
            update(entity, ids(objects));
            for (DynamicObject o : objects) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        });
        Operations.register("*", "updatebal_reverse", (entity, objects, option, result) -> {
            reverse(entity, ids(objects));
            for (DynamicObject o : objects) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        });
        // a balance table is stopped (custstatus 1) and started again (0) by its disable and enable operations
        for (String op : new String[] {"disable", "enable"}) {
            Operations.register("bal_balanceinfo", op, (entity, objects, option, result) -> {
                for (DynamicObject o : objects) {
                    o.set("custstatus", "disable".equals(op) ? "1" : "0");
                    BalanceSettings.reset(o.getString("number"));
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                SaveServiceHelper.save(objects);
            });
        }
    }

    /** Takes back what the bills added under the rule and adds them again as they are now. */
    public static synchronized void doReUpdate(Set<?> billIds, UpdateRule rule) {
        reverse(rule, billIds);
        update(rule, billIds);
    }

    /** Updates the balances with the bills of the entity, by each enabled rule of a running balance table. */
    public static synchronized void update(String entity, Collection<?> billIds) {
        BalanceSettings.install();
        for (UpdateRule rule : rules(entity)) {
            reverse(rule, billIds);
            update(rule, billIds);
        }
    }

    /** Takes back what the bills of the entity added, by each enabled rule of a running balance table. */
    public static synchronized void reverse(String entity, Collection<?> billIds) {
        BalanceSettings.install();
        for (UpdateRule rule : rules(entity)) {
            reverse(rule, billIds);
        }
    }

    private static List<UpdateRule> rules(String entity) {
        List<UpdateRule> rules = new ArrayList<>();
        for (UpdateRule rule : BalanceSettings.get().rules()) {
            if (rule.isEnable() && rule.getEntityNumber().equals(entity)
                    && !BalanceSettings.get().isStopped(rule.getBalanceNo())) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static List<Object> ids(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>(objects.length);
        for (DynamicObject o : objects) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    private static void update(UpdateRule rule, Collection<?> billIds) {
        if (billIds.isEmpty()) {
            return;
        }
        BalanceTB tb = BalanceTB.getBalanceTB(rule.getBalanceNo());
        StringBuilder select = new StringBuilder();
        for (Map.Entry<String, String> e : rule.getTargetSrcColMap().entrySet()) {
            select.append(select.length() == 0 ? "" : ", ").append(e.getValue()).append(" as ").append(e.getKey());
        }
        if (!rule.getTargetSrcColMap().containsKey("billid")) {
            select.append(", id as billid");
        }
        QFilter filter = new QFilter("id", "in", new ArrayList<>(billIds)).and(rule.getFilter());
        DataSet data = QueryServiceHelper.queryDataSet(BalanceUpdateManager.class.getName(), rule.getEntityNumber(),
                select.toString(), filter.toArray(), null);
        List<IDataTransform> transforms = new ArrayList<>();
        for (String plugin : rule.getPlugins()) {
            Host.create(plugin, IBalanceUpdatePlugin.class).addTransform(transforms, rule);
        }
        for (IDataTransform transform : transforms) {
            data = transform.doTransform(data);
        }
        Set<String> columns = new HashSet<>();
        for (String name : data.getRowMeta().getFieldNames()) {
            columns.add(name.toLowerCase());
        }
        boolean opening = "3".equals(rule.getPeriodPolicy());
        Map<String, JSONObject> parts = new LinkedHashMap<>();
        for (Row row : data) {
            JSONObject dims = new JSONObject(new TreeMap<>());
            JSONObject attrs = new JSONObject(new TreeMap<>());
            JSONObject amounts = new JSONObject(new TreeMap<>());
            for (String attr : tb.getAttributes()) {
                if (columns.contains(attr)) {
                    attrs.put(attr, row.get(attr));
                }
            }
            for (Map.Entry<String, BizDataType> f : tb.getFieldTypes().entrySet()) {
                if (!columns.contains(f.getKey())) {
                    continue;
                }
                Object value = row.get(f.getKey());
                if (f.getValue().isDimension()) {
                    dims.put(f.getKey(), value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
                } else if (value != null) {
                    amounts.put(f.getKey(), new BigDecimal(value.toString()));
                }
            }
            int period = opening || tb.getPeriodCol() == null || !columns.contains("per_year") ? 0
                    : number(row.getInteger("per_year")) * 100 + number(row.getInteger("per_month"));
            Object billId = row.get("billid");
            String key = billId + "|" + period + "|" + dims.toJSONString();
            JSONObject part = parts.computeIfAbsent(key, k -> {
                JSONObject p = new JSONObject();
                p.put("billid", billId);
                p.put("period", period);
                p.put("dims", dims);
                p.put("attrs", attrs);
                p.put("amounts", new JSONObject(new TreeMap<>()));
                return p;
            });
            JSONObject sum = part.getJSONObject("amounts");
            amounts.forEach((f, v) -> sum.put(f, sum.containsKey(f) ? sum.getBigDecimal(f).add((BigDecimal) v) : v));
        }
        List<DynamicObject> snapshots = new ArrayList<>();
        for (JSONObject part : parts.values()) {
            JSONObject amounts = part.getJSONObject("amounts");
            if (amounts.values().stream().allMatch(v -> ((BigDecimal) v).signum() == 0)) {
                continue;
            }
            long keycol = apply(tb, part, amounts, BigDecimal.ONE);
            DynamicObject snap = BusinessDataServiceHelper.newDynamicObject(tb.getSnapshotEntity());
            snap.set("keycol", keycol);
            snap.set("period", part.getIntValue("period"));
            snap.set("billid", Long.valueOf(part.get("billid").toString()));
            snap.set("rule", rule.getId());
            snap.set("status", "A");
            snap.set("data", JSON.toJSONString(part));
            snapshots.add(snap);
        }
        if (!snapshots.isEmpty()) {
            SaveServiceHelper.save(snapshots.toArray(new DynamicObject[0]));
        }
    }

    private static void reverse(UpdateRule rule, Collection<?> billIds) {
        if (billIds.isEmpty()) {
            return;
        }
        BalanceTB tb = BalanceTB.getBalanceTB(rule.getBalanceNo());
        List<Long> ids = new ArrayList<>();
        for (Object id : billIds) {
            ids.add(Long.valueOf(id.toString()));
        }
        QFilter filter = new QFilter("billid", "in", ids).and(new QFilter("rule", "=", rule.getId()))
                .and(new QFilter("status", "=", "A"));
        DynamicObject[] snapshots = BusinessDataServiceHelper.load(tb.getSnapshotEntity(), "keycol,period,billid,rule,status,data",
                filter.toArray());
        for (DynamicObject snap : snapshots) {
            JSONObject part = JSON.parseObject(snap.getString("data"));
            apply(tb, part, part.getJSONObject("amounts"), BigDecimal.ONE.negate());
            snap.set("status", "B");
        }
        if (snapshots.length > 0) {
            SaveServiceHelper.save(snapshots);
        }
    }

    /** Adds the amounts (times the sign) into the balance rows of the part's dimensions; answers their key. */
    private static long apply(BalanceTB tb, JSONObject part, JSONObject amounts, BigDecimal sign) {
        JSONObject dims = part.getJSONObject("dims");
        JSONObject attrs = part.getJSONObject("attrs");
        int period = part.getIntValue("period");
        long keycol = key(dims);
        String periodCol = tb.getPeriodCol();
        List<String> fields = new ArrayList<>(tb.getFieldTypes().keySet());
        fields.addAll(tb.getAttributes());
        fields.add(tb.getKeyCol());
        if (periodCol != null) {
            fields.add(periodCol);
            fields.add(tb.getEndPeriodCol());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(tb.getEntity(), String.join(",", fields),
                new QFilter(tb.getKeyCol(), "=", keycol).toArray())) {
            rows.add(row);
        }
        DynamicObject current = null;
        DynamicObject previous = null;
        DynamicObject next = null;
        if (periodCol != null) {
            rows.sort(Comparator.comparingInt(r -> r.getInt(periodCol)));
            for (DynamicObject row : rows) {
                int p = row.getInt(periodCol);
                if (p == period) {
                    current = row;
                } else if (p < period) {
                    previous = row;
                } else if (next == null) {
                    next = row;
                }
            }
        } else if (!rows.isEmpty()) {
            current = rows.get(0);
        }
        if (current == null) {
            current = BusinessDataServiceHelper.newDynamicObject(tb.getEntity());
            for (String dim : dims.keySet()) {
                current.set(dim, dims.get(dim));
            }
            if (attrs != null) {
                for (String attr : attrs.keySet()) {
                    current.set(attr, attrs.get(attr));
                }
            }
            current.set(tb.getKeyCol(), keycol);
            if (periodCol != null) {
                current.set(periodCol, period);
                current.set(tb.getEndPeriodCol(), next == null ? END : next.getInt(periodCol));
                if (previous != null) {
                    previous.set(tb.getEndPeriodCol(), period);
                }
            }
            for (String bal : tb.getColsByDataType(BizDataType.BAL)) {
                current.set(bal, previous == null ? BigDecimal.ZERO : previous.getBigDecimal(bal));
                if (init(tb, bal) != null) {
                    current.set(init(tb, bal), current.getBigDecimal(bal));
                }
            }
            rows.add(current);
        }
        for (Map.Entry<String, BizDataType> f : tb.getFieldTypes().entrySet()) {
            String field = f.getKey();
            if (f.getValue().isDimension()) {
                continue;
            }
            if (f.getValue() != BizDataType.BAL) {
                if (amounts.containsKey(field)) {
                    current.set(field, add(current.getBigDecimal(field), amounts.getBigDecimal(field).multiply(sign)));
                }
                continue;
            }
            String base = field.endsWith("_bal") ? field.substring(0, field.length() - 4) : field;
            BigDecimal delta = amount(amounts, field).add(amount(amounts, base + "_in")).subtract(amount(amounts, base + "_out"))
                    .multiply(sign);
            if (delta.signum() == 0) {
                continue;
            }
            for (DynamicObject row : rows) {
                if (row == current || periodCol != null && row.getInt(periodCol) > period) {
                    row.set(field, add(row.getBigDecimal(field), delta));
                    if (row != current && init(tb, field) != null) {
                        row.set(init(tb, field), add(row.getBigDecimal(init(tb, field)), delta));
                    }
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return keycol;
    }

    /** The INIT field that opens a period with the balance of the BAL field x_bal: the field x; null if none. */
    private static String init(BalanceTB tb, String bal) {
        String base = bal.endsWith("_bal") ? bal.substring(0, bal.length() - 4) : null;
        return base != null && tb.getFieldTypes().get(base) == BizDataType.INIT ? base : null;
    }

    private static int number(Integer value) {
        return value == null ? 0 : value;
    }

    private static BigDecimal amount(JSONObject amounts, String field) {
        BigDecimal v = amounts.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a == null ? b : a.add(b);
    }

    /** The key of a set of dimension values: the same values give the same key. */
    private static long key(JSONObject dims) {
        long h = 0xcbf29ce484222325L;
        for (char c : JSON.toJSONString(new TreeMap<>(dims)).toCharArray()) {
            h = (h ^ c) * 0x100000001b3L;
        }
        return h & Long.MAX_VALUE;
    }
}
