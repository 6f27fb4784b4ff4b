/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The arguments of the start's {@code call}: a Java caller's objects made from JSON. Besides what
 * fastjson converts (numbers, texts, dates, sets, maps, beans), a value given to a parameter of type
 * {@link DynamicObject} (also in an array or collection) is {@code {"entity": e, "id": id}}, loaded
 * from the database ({@code "entry": name, "entryid": id} picks a row of an entry); a {@link QFilter}
 * is its expression text; {@code {"class": c, "new": [args], "set": {property: value}}} is an object
 * of that class, made with the constructor taking the arguments and then given the properties
 * through their setters. Where the type says only Object, a whole number is a Long, a "yyyy-MM-dd[
 * HH:mm:ss]" text a Date, and a map key of digits a Long. A JSON array binds only to an array, list or set (or Object). The call itself is {@code [args]} (a static method, or on a new object), or
 * {@code {"new": [args], "set": {..}, "args": [args]}}: the method on an object made that way.
 */
public final class CallArgs {

    private CallArgs() {
    }

    /** class.method with the JSON of the call. */
    public static Object call(String target, String json) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        Object parsed = json == null ? new JSONArray() : JSON.parse(json);
        JSONObject spec = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        JSONArray args = spec == null ? (JSONArray) parsed : spec.getJSONArray("args") == null ? new JSONArray() : spec.getJSONArray("args");
        for (Method m : cls.getMethods()) {
            Object[] values = m.getName().equals(name) ? convert(m, args) : null;
            if (values != null) {
                Object obj = Modifier.isStatic(m.getModifiers()) ? null : build(cls, spec == null ? new JSONObject() : spec);
                return m.invoke(obj, values);
            }
        }
        throw new IllegalArgumentException("no public method " + target + " taking " + args);
    }

    /** An object of the class: constructor arguments "new", then the setters of "set". */
    public static Object build(Class<?> cls, JSONObject spec) throws Exception {
        JSONArray args = spec.getJSONArray("new") == null ? new JSONArray() : spec.getJSONArray("new");
        Object obj = null;
        for (Constructor<?> c : cls.getConstructors()) {
            Object[] values = convert(c, args);
            if (values != null) {
                obj = c.newInstance(values);
                break;
            }
        }
        if (obj == null) {
            throw new IllegalArgumentException("no public constructor of " + cls.getName() + " taking " + args);
        }
        JSONObject set = spec.getJSONObject("set");
        for (String prop : set == null ? new java.util.HashSet<String>() : set.keySet()) {
            String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
            Method found = null;
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    found = m;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("no setter " + setter + " in " + cls.getName());
            }
            found.invoke(obj, value(found.getGenericParameterTypes()[0], set.get(prop)));
        }
        return obj;
    }

    private static Object[] convert(Executable e, JSONArray args) {
        if (e.getParameterCount() != args.size()) {
            return null;
        }
        Object[] values = new Object[args.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = value(e.getGenericParameterTypes()[i], args.get(i));
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return values;
    }

    /** The JSON value as an object of the type. */
    public static Object value(Type type, Object json) {
        if (json == null) {
            return null;
        }
        Class<?> raw = TypeUtils.getClass(type);
        try {
            if (json instanceof JSONObject && ((JSONObject) json).containsKey("class")) {
                JSONObject spec = (JSONObject) json;
                return build(Class.forName(spec.getString("class")), spec);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (DynamicObject.class.isAssignableFrom(raw) && json instanceof JSONObject) {
            JSONObject ref = (JSONObject) json;
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
            if (obj != null && ref.containsKey("entry")) {
                for (DynamicObject row : obj.getDynamicObjectCollection(ref.getString("entry"))) {
                    if (String.valueOf(row.getPkValue()).equals(ref.getString("entryid"))) {
                        return row;
                    }
                }
                return null;
            }
            return obj;
        }
        if (raw == QFilter.class && json instanceof String) {
            return QFilter.of((String) json);
        }
        if (raw.isArray() && json instanceof JSONArray) {
            JSONArray items = (JSONArray) json;
            Object arr = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(arr, i, value(raw.getComponentType(), items.get(i)));
            }
            return arr;
        }
        Type[] params = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if (Collection.class.isAssignableFrom(raw) && json instanceof JSONArray) {
            Collection<Object> c = java.util.Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            if (!raw.isInstance(c)) {
                throw new IllegalArgumentException("a JSON array is no " + raw.getName());
            }
            for (Object item : (JSONArray) json) {
                c.add(value(params[0], item));
            }
            return c;
        }
        if (Map.class.isAssignableFrom(raw) && json instanceof JSONObject) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                Object key = params[0] == Object.class && e.getKey().matches("-?\\d+") ? Long.valueOf(e.getKey()) : value(params[0], e.getKey());
                m.put(key, value(params.length > 1 ? params[1] : Object.class, e.getValue()));
            }
            return m;
        }
        if (raw == Object.class) {
            // as a Java caller passes it: whole numbers as Long, date texts as Date, objects as maps
            if (json instanceof Integer) {
                return Long.valueOf((Integer) json);
            }
            if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                return TypeUtils.castToDate(json);
            }
            if (json instanceof JSONObject) {
                return value(Map.class, json);
            }
            return json instanceof JSONArray ? value(List.class, json) : json;
        }
        if (json instanceof JSONArray) {
            throw new IllegalArgumentException("a JSON array is no " + raw.getName());
        }
        return TypeUtils.cast(json, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }
}
