/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.db.Database;
import kd.bos.standin.host.Host;

/**
 * The start: does the host's part and no more. It loads seed files into the database through the ORM,
 * creates the entry class named on the command line the way the platform would, calls it with JSON
 * parameters, and prints what it returned, what the host did (jobs, messages, services) and the rows
 * of the entities or tables asked for.
 * <pre>
 * Runner [--seed file.json]... kind target [json] [--show entity-or-table]...
 *   task      class     [params]   a scheduled task (AbstractTask), dispatched through JobClient
 *   settle    class     [param]    a settle-workbench task (ICalcSettleRefTask.doExecute)
 *   datacheck taskId    [param]    a data-check plan run: DataCheckTaskFactory, DataCheckTaskExecutor.commitSync
 *   bill      action    {"entity": e, "ids": [..], "params": {..}}   a bill action through CalBizService.doService
 *                       (without entity: an action on no bills, e.g. SETTLEACCOUNT)
 *   check     action    {"entity": e, "ids": [..], "params": {..}}   a check through CalCheckService.doService
 *   mq        queue     message    a message published to a queue, handed to its consumer
 *   op        operation {"entity": e, "ids": [..]}   a bill operation (save, audit, updatebal, ...) through the operation engine
 *   writeback class     {"operation": "Create", "entity": e, "vouchers": {billId: {"id": .., "voucherNo": ..}}}
 *                                  a voucher write-back plug-in told of the vouchers made from bills
 *   call      class.method [args]  a public method of a plug-in or engine entry class (static or on a new object;
 *                       {"new": [ctor args], "set": {..}, "args": [..]}: on an object made so, see CallArgs;
 *                       a filter argument (QFilter, a list or array of them) is given as its text)
 * </pre>
 * Several runs may follow one another on the same database (kind target [json] kind target [json] ...); the
 * first refused one ends the start. Parameters of bill and check: a whole number is a Long, an array a Set,
 * a "yyyy-MM-dd[ HH:mm:ss]" text a Date.
 * Seed file: {"entity": [{"id": 1, "field": value, "basedatafield": id, "entry": [{...}]}, ...], ...}.
 */
public class Runner {

    private static final List<String> KINDS = Arrays.asList("task", "settle", "datacheck", "bill", "check", "mq", "op", "writeback", "call");

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--seed".equals(args[i])) {
                seed(new String(Files.readAllBytes(Paths.get(args[++i])), StandardCharsets.UTF_8));
            } else if ("--show".equals(args[i])) {
                shows.add(args[++i]);
            } else {
                rest.add(args[i]);
            }
        }
        int status = 0;
        // one or more runs, one after the other on the same database: kind target [json] kind target [json] ...
        for (int i = 0; i + 1 < rest.size() && status == 0; ) {
            String kind = rest.get(i);
            String target = rest.get(i + 1);
            String json = i + 2 < rest.size() && !KINDS.contains(rest.get(i + 2)) ? rest.get(i + 2) : null;
            i += json == null ? 2 : 3;
            try {
                Object result = run(kind, target, json);
                System.out.println("== result " + kind + " " + target);
                System.out.println(print(result));
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("== refused " + kind + " " + target);
                System.out.println(cause.getClass().getName() + ": " + cause.getMessage());
                status = 1;
            }
        }
        System.out.println("== host");
        Host.print(System.out);
        for (String show : shows) {
            show(show);
        }
        System.exit(status);
    }

    /** Saves the rows of a seed file through the ORM, so that the metadata checks them. */
    public static void seed(String json) {
        JSONObject seed = JSON.parseObject(json);
        for (String entity : seed.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : seed.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, (JSONObject) row);
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            if (value.getValue() instanceof JSONArray && obj.get(value.getKey()) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(value.getKey());
                for (Object entry : (JSONArray) value.getValue()) {
                    fill(rows.addNew(), (JSONObject) entry);
                }
            } else {
                obj.set(value.getKey(), value.getValue());
            }
        }
    }

    public static Object run(String kind, String target, String json) throws Exception {
        switch (kind) {
            case "task":
                JobInfo job = new JobInfo();
                job.setName(target);
                job.setTaskClassname(target);
                job.setParams(json == null ? new HashMap<>() : JSON.parseObject(json));
                return JobClient.dispatch(job);
            case "settle":
                Object settleTask = Class.forName(target).getDeclaredConstructor().newInstance();
                return settleTask.getClass().getMethod("doExecute", String.class).invoke(settleTask, json);
            case "datacheck":
                return dataCheck(Long.valueOf(target), json);
            case "bill":
            case "check":
                JSONObject call = JSON.parseObject(json);
                // an action on no bills (e.g. SETTLEACCOUNT) names no entity
                DynamicObject[] bills = call.getString("entity") == null ? null : BusinessDataServiceHelper.load(call.getJSONArray("ids").toArray(),
                        (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) MetadataServiceHelper.getDataEntityType(call.getString("entity")));
                Map<String, Object> params = new HashMap<>();
                if (call.getJSONObject("params") != null) {
                    for (Map.Entry<String, Object> param : call.getJSONObject("params").entrySet()) {
                        params.put(param.getKey(), toJava(param.getValue()));
                    }
                }
                return DispatchServiceHelper.invokeBizService("fi", "cal", "bill".equals(kind) ? "CalBizService" : "CalCheckService",
                        "doService", target, params, bills);
            case "mq":
                try (MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", target)) {
                    publisher.publish(json);
                }
                return null;
            case "op":
                JSONObject op = JSON.parseObject(json);
                return OperationServiceHelper.executeOperate(target, op.getString("entity"), op.getJSONArray("ids").toArray());
            case "writeback":
                return writeBack(target, JSON.parseObject(json));
            case "call":
                return call(target, json);
            default:
                throw new IllegalArgumentException("unknown kind " + kind + ": task, settle, datacheck, bill, check, mq, op, writeback, call");
        }
    }

    /** A JSON parameter as a Java caller passes it: a whole number as a Long, an array as a set, a date text as a Date. */
    private static Object toJava(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(value);
        }
        if (value instanceof JSONArray) {
            Set<Object> set = new LinkedHashSet<>();
            for (Object item : (JSONArray) value) {
                set.add(toJava(item));
            }
            return set;
        }
        return value;
    }

    private static Object dataCheck(Long taskId, String json) throws Exception {
        Class<?> factory = Class.forName("kd.fi.cal.business.datacheck.DataCheckTaskFactory");
        Object task = factory.getMethod("createDataCheckTask", Long.class).invoke(null, taskId);
        Class<?> paramClass = Class.forName("kd.fi.cal.business.datacheck.DataCheckParam");
        Object executor = Class.forName("kd.fi.cal.business.datacheck.DataCheckTaskExecutor").getDeclaredConstructor().newInstance();
        if (json != null && json.trim().startsWith("[")) {
            List<?> params = JSON.parseArray(json, paramClass);
            return executor.getClass().getMethod("commitSync", task.getClass(), List.class).invoke(executor, task, params);
        }
        Object param = json == null ? paramClass.getDeclaredConstructor().newInstance() : JSON.parseObject(json, paramClass);
        return executor.getClass().getMethod("commitSync", task.getClass(), paramClass).invoke(executor, task, param);
    }

    private static Object writeBack(String target, JSONObject call) throws Exception {
        Map<Long, Voucher> billToVch = new HashMap<>();
        JSONObject vouchers = call.getJSONObject("vouchers");
        for (String billId : vouchers.keySet()) {
            JSONObject vch = vouchers.getJSONObject(billId);
            billToVch.put(Long.valueOf(billId), new Voucher(vch.getLong("id"), vch.getString("voucherNo")));
        }
        Object plugin = Class.forName(target).getDeclaredConstructor().newInstance();
        VoucherOperation operation = VoucherOperation.valueOf(call.getString("operation"));
        Object answer = plugin.getClass().getMethod("validate", VoucherOperation.class, String.class, Map.class)
                .invoke(plugin, operation, call.getString("entity"), billToVch);
        if (answer instanceof Map && !((Map<?, ?>) answer).isEmpty()) {
            return answer;
        }
        plugin.getClass().getMethod("writeBack", VoucherOperation.class, String.class, Map.class)
                .invoke(plugin, operation, call.getString("entity"), billToVch);
        return answer;
    }

    /** class.method [JSON array of arguments, or {"new": [..], "set": {..}, "args": [..]}]: see {@link CallArgs}. */
    private static Object call(String target, String json) throws Exception {
        return CallArgs.call(target, json);
    }

    private static String print(Object result) {
        if (result instanceof kd.bos.algo.DataSet) {
            // a data set prints as its rows
            kd.bos.algo.DataSet ds = (kd.bos.algo.DataSet) result;
            String[] names = ds.getRowMeta().getFieldNames();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (kd.bos.algo.Row row : ds) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String name : names) {
                    values.put(name, row.get(name));
                }
                rows.add(values);
            }
            result = rows;
        }
        try {
            return JSON.toJSONStringWithDateFormat(cached(result), "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }

    /** The id of a cached DataSet (Algo.getCacheDataSet), also in a collection, prints with the rows it keeps. */
    private static Object cached(Object result) {
        if (result instanceof java.util.Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (java.util.Collection<?>) result) {
                out.add(cached(o));
            }
            return out;
        }
        try {
            kd.bos.algo.CachedDataSet cache = result instanceof String ? kd.bos.algo.Algo.getCacheDataSet((String) result) : null;
            if (cache != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (kd.bos.algo.Row row : cache.getList(0, cache.getRowCount())) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : cache.getRowMeta().getFieldNames()) {
                        values.put(field, row.get(field));
                    }
                    rows.add(values);
                }
                return java.util.Collections.singletonMap(result, rows);
            }
        } catch (IllegalStateException e) {
            // not a cache id
        }
        return result;
    }

    static {
        // a data entity prints as its values; a referenced one as its id
        SerializeConfig.getGlobalInstance().put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            DynamicObject obj = (DynamicObject) object;
            serializer.write(obj.isReference() ? obj.getPkValue() : obj.getValues());
        });
        // an entity type prints as its name
        for (Class<?> type : new Class<?>[] {kd.bos.entity.MainEntityType.class, kd.bos.entity.BillEntityType.class,
                kd.bos.entity.BasedataEntityType.class, kd.bos.entity.EntryType.class, kd.bos.entity.SubEntryType.class}) {
            SerializeConfig.getGlobalInstance().put(type, (serializer, object, fieldName, fieldType, features) ->
                    serializer.write(((kd.bos.dataentity.metadata.IDataEntityType) object).getName()));
        }
    }

    /** Prints the rows of an entity's table (the entity named) or of a table (t_...). */
    private static void show(String name) throws IOException {
        String table = name;
        if (!name.toLowerCase().startsWith("t_")) {
            table = EntityMetadataCache.getDataEntityType(name).getAlias();
        }
        System.out.println("== " + name + (table.equals(name) ? "" : " (" + table + ")"));
        Database.ensureTablesOf("select * from " + table);
        for (Map<String, Object> row : Database.query("select * from " + table, new Object[0])) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() != null && !"".equals(e.getValue()) && !"0".equals(String.valueOf(e.getValue()))) {
                    shown.put(e.getKey().toLowerCase(), e.getValue());
                }
            }
            System.out.println(JSON.toJSONStringWithDateFormat(shown, "yyyy-MM-dd HH:mm:ss"));
        }
    }
}
