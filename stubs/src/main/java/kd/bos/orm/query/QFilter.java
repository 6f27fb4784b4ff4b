/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.expr.Expr;


/**
 * A filter over an entity's property paths ("billno", "entry.material.number"): one condition
 * (property, compare operator, value), or an expression made by {@link #of}, with further filters
 * joined by and/or. and/or change this filter and return it; they apply left to right:
 * {@code a.and(b).or(c)} is {@code (a and b) or c}. {@link #toString()} gives the filter in the
 * expression language (values written with Expr.literal), which DataSet.filter and the ORM read.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** Set by of(): the property is an expression and cp/value are unused. */
    private boolean expression;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter() {
    }

    /** A filter from an expression, with '?' placeholders bound to the parameters in order. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.property = bind(expression, params);
        f.expression = true;
        Expr.parse(f.property);
        return f;
    }

    private static String bind(String text, Object[] params) {
        if (params == null || params.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int k = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                if (k >= params.length) {
                    throw new IllegalArgumentException("too few parameters for filter: " + text);
                }
                sb.append(Expr.literal(plain(params[k++])));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value;
        f.expression = expression;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressionFilter() {
        return expression;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
        this.expression = false;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The filters joined to this one; with recursive, also those joined to them, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.filter.getNests(true));
            }
        }
        return out;
    }

    /** The value as a plain value: enums by name, characters as text, arrays as lists. */
    public static Object plain(Object v) {
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        } else if (v instanceof Character) {
            return v.toString();
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        } else if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        } else if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(plain(Array.get(v, i)));
            }
            return l;
        } else if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        return v;
    }

    /** This condition alone (without the joined filters) in the expression language. */
    public String conditionText() {
        if (expression) {
            return property;
        }
        Object v = plain(value);
        String op = cp;
        if (v instanceof Collection && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            op = "=".equals(op) ? "in" : "not in";
        }
        switch (op) {
            case "is null":
            case "is not null":
                return property + " " + op;
            case "in":
            case "not in":
                Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v);
                if (c.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                return property + " " + op + " " + Expr.literal(c);
            default:
                return property + " " + op + " " + Expr.literal(v);
        }
    }

    @Override
    public String toString() {
        String s = conditionText();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter.toString() + ")";
        }
        return s;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    /** The filter that toSerializedString wrote, each condition read back from its text. */
    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = of(o.getString("condition"));
        for (Object n : o.getJSONArray("nests")) {
            JSONObject j = (JSONObject) n;
            f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("filter"))));
        }
        return f;
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("condition", conditionText());
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", expression ? null : Expr.literal(plain(value)));
        o.put("expression", expression);
        JSONArray a = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n.op);
            j.put("filter", n.filter.toJson());
            a.add(j);
        }
        o.put("nests", a);
        return o;
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
