/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.expr;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

/**
 * The one expression language of the stand-in: DataSet filter/select/addField/updateField/orderBy/groupBy/on,
 * QFilter.of / QFilter.toString and the select lists of ORM queries.
 * <p>
 * Grammar: or-expressions of and-expressions of [not] comparisons; a comparison is {@code a op b} (= == != <> < <= > >=),
 * {@code a [not] like b}, {@code a [not] in (x, y) | a [not] in ?}, {@code a is [not] null}, {@code a between x and y};
 * operands are sums/products (+ - * / % ||) of unary minus, literals ('it''s', 12, 0L, 1.5, true, false, null),
 * '?' placeholders, (dotted) names, function calls, {@code case [x] when .. then .. [else ..] end}, {@code cast(x as Type)}.
 * Names and keywords are case-insensitive keywords; functions are looked up case-insensitively.
 */
public abstract class Expr {

    // ------------------------------------------------------------------ API

    /** Parses one expression; IllegalArgumentException with the text on a syntax error. */
    public static Expr parse(String text) {
        return parse(text, new Object[0]);
    }

    /** Parses one expression, binding the '?' placeholders to params in order. */
    public static Expr parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** Parses a select list: "a, b.c as x, NullToZero(q) q2, *". */
    public static List<SelectItem> parseSelectList(String text) {
        Parser p = new Parser(text, new Object[0]);
        List<SelectItem> items = new ArrayList<>();
        if (p.peekEnd()) {
            return items;
        }
        do {
            if (p.acceptOp("*")) {
                items.add(new SelectItem(new Name("*"), "*"));
                continue;
            }
            int start = p.tokenStart();
            Expr e = p.expr();
            String alias;
            if (p.acceptWord("as")) {
                alias = p.aliasName();
            } else if (p.peekName()) {
                alias = p.aliasName();
            } else if (e instanceof Name) {
                alias = ((Name) e).name;
            } else {
                alias = p.textFrom(start).trim();
            }
            items.add(new SelectItem(e, alias));
        } while (p.acceptOp(","));
        p.expectEnd();
        return items;
    }

    /**
     * Parses an order list: "a desc, b, c asc". Each item's alias is "asc" or "desc"
     * (this is the order, not a name).
     */
    public static List<SelectItem> parseOrderBy(String text) {
        Parser p = new Parser(text, new Object[0]);
        List<SelectItem> items = new ArrayList<>();
        if (p.peekEnd()) {
            return items;
        }
        do {
            Expr e = p.expr();
            items.add(new SelectItem(e, p.acceptWord("desc") ? "desc" : p.acceptWord("asc") ? "asc" : "asc"));
        } while (p.acceptOp(","));
        p.expectEnd();
        return items;
    }

    /** The aggregate (max, min, sum, count, avg) this expression is a call of, else null; on one row it reads its argument. */
    public String aggregate() {
        return this instanceof Func && AGGREGATES.contains(((Func) this).name) ? ((Func) this).name : null;
    }

    public abstract Object eval(Env env);

    public abstract DataType type(Function<String, DataType> nameTypes);

    public abstract void collectNames(Set<String> out);

    /** The dotted names the expression reads. */
    public Set<String> names() {
        Set<String> out = new HashSet<>();
        collectNames(out);
        return out;
    }

    /** Compares two values: "=", "==", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "not like". */
    public static boolean compare(Object left, String op, Object right) {
        String o = op.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (o) {
            case "=":
            case "==":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                return o.equals(">") ? c > 0 : o.equals(">=") ? c >= 0 : o.equals("<") ? c < 0 : c <= 0;
            }
            case "in":
                return left != null && in(left, right);
            case "not in":
                return left == null || !in(left, right);
            case "like":
                return left != null && right != null && like(left.toString(), right.toString());
            case "not like":
                return left != null && right != null && !like(left.toString(), right.toString());
            default:
                throw new IllegalArgumentException("unknown comparison operator: " + op);
        }
    }

    /** Renders a value as text that parse() reads back to an equal value. */
    public static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String || value instanceof Character) {
            return "'" + value.toString().replace("'", "''") + "'";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "','yyyy-MM-dd HH:mm:ss')";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object v : asList(value)) {
                sb.append(sb.length() > 1 ? ", " : "").append(literal(v));
            }
            return sb.append(')').toString();
        }
        return literal(value.toString());
    }

    // ------------------------------------------------------------------ value rules

    /** Equality with the cross-type rules of the language (numbers by value, booleans vs 1/0/'true', dates vs strings). */
    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBool(a);
            Boolean y = toBool(b);
            return x != null && x.equals(y);
        }
        try {
            return order(a, b) == 0;
        } catch (RuntimeException e) {
            return a.toString().equals(b.toString());
        }
    }

    /** Ordering of two non-null values (numbers by value, dates by time, else by text). */
    public static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBig(a).compareTo(toBig(b));
        }
        if (a instanceof Number && b instanceof String && isNumber((String) b)) {
            return toBig(a).compareTo(new BigDecimal(((String) b).trim()));
        }
        if (b instanceof Number && a instanceof String && isNumber((String) a)) {
            return new BigDecimal(((String) a).trim()).compareTo(toBig(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(toBool(a)), Boolean.TRUE.equals(toBool(b)));
        }
        return a.toString().compareTo(b.toString());
    }

    /** A key under which equal() values hash alike (used by joins and grouping). */
    public static Object key(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return toBig(v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof String && isNumber((String) v)) {
            return new BigDecimal(((String) v).trim()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    static boolean in(Object left, Object right) {
        for (Object v : asList(right)) {
            if (equal(left, v)) {
                return true;
            }
        }
        return false;
    }

    static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    static List<Object> asList(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                out.add(Array.get(v, i));
            }
            return out;
        }
        return Arrays.asList(v);
    }

    static boolean isNumber(String s) {
        return s.trim().matches("[-+]?\\d+(\\.\\d*)?|[-+]?\\.\\d+");
    }

    static BigDecimal toBig(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    static Boolean toBool(Object v) {
        return (Boolean) DataType.BooleanType.convert(v);
    }

    static Date toDate(Object v) {
        return (Date) DataType.DateType.convert(v);
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(toBool(v));
    }

    static Object arith(String op, Object a, Object b) {
        if (op.equals("||") || (op.equals("+") && (a instanceof String || b instanceof String)
                && !(isNumeric(a) && isNumeric(b)))) {
            return a == null || b == null ? null : String.valueOf(a) + b;
        }
        if (a == null || b == null) {
            return null;
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        if (integral && !op.equals("/")) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case "+": r = Math.addExact(x, y); break;
                case "-": r = Math.subtractExact(x, y); break;
                case "*": r = Math.multiplyExact(x, y); break;
                default: r = x % y;
            }
            boolean ints = a instanceof Integer && b instanceof Integer && r == (int) r;
            return ints ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = toBig(a);
        BigDecimal y = toBig(b);
        switch (op) {
            case "+": return x.add(y);
            case "-": return x.subtract(y);
            case "*": return x.multiply(y);
            case "/": return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default: return x.remainder(y);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && isNumber((String) v));
    }

    static DataType numType(DataType a, DataType b) {
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        if (a == DataType.LongType || b == DataType.LongType) {
            return DataType.LongType;
        }
        if (a == DataType.IntegerType && b == DataType.IntegerType) {
            return DataType.IntegerType;
        }
        if (a == DataType.StringType || b == DataType.StringType) {
            return DataType.StringType;
        }
        return a == DataType.AnyType ? b : a;
    }

    // ------------------------------------------------------------------ nodes

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        public Object eval(Env env) {
            return value;
        }

        public DataType type(Function<String, DataType> t) {
            return DataType.typeOf(value);
        }

        public void collectNames(Set<String> out) {
        }

        public String toString() {
            return literal(value);
        }
    }

    static final class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        public Object eval(Env env) {
            return env.get(name);
        }

        public DataType type(Function<String, DataType> t) {
            return t.apply(name);
        }

        public void collectNames(Set<String> out) {
            out.add(name);
        }

        public String toString() {
            return name;
        }
    }

    static final class Unary extends Expr {
        final String op;
        final Expr e;

        Unary(String op, Expr e) {
            this.op = op;
            this.e = e;
        }

        public Object eval(Env env) {
            Object v = e.eval(env);
            if (op.equals("not")) {
                return !truth(v);
            }
            return v == null ? null : arith("-", v instanceof Integer ? (Object) 0 : (Object) 0L, v);
        }

        public DataType type(Function<String, DataType> t) {
            return op.equals("not") ? DataType.BooleanType : e.type(t);
        }

        public void collectNames(Set<String> out) {
            e.collectNames(out);
        }

        public String toString() {
            return op.equals("not") ? "not (" + e + ")" : "-(" + e + ")";
        }
    }

    static final class Bin extends Expr {
        final String op;
        final Expr l;
        final Expr r;

        Bin(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        public Object eval(Env env) {
            switch (op) {
                case "and":
                    return truth(l.eval(env)) && truth(r.eval(env));
                case "or":
                    return truth(l.eval(env)) || truth(r.eval(env));
                case "+": case "-": case "*": case "/": case "%": case "||":
                    return arith(op, l.eval(env), r.eval(env));
                default:
                    return compare(l.eval(env), op, r.eval(env));
            }
        }

        public DataType type(Function<String, DataType> t) {
            switch (op) {
                case "+": case "-": case "*": case "%":
                    return numType(l.type(t), r.type(t));
                case "/":
                    return DataType.BigDecimalType;
                case "||":
                    return DataType.StringType;
                default:
                    return DataType.BooleanType;
            }
        }

        public void collectNames(Set<String> out) {
            l.collectNames(out);
            r.collectNames(out);
        }

        public String toString() {
            return "(" + l + " " + op + " " + r + ")";
        }
    }

    static final class IsNull extends Expr {
        final Expr e;
        final boolean not;

        IsNull(Expr e, boolean not) {
            this.e = e;
            this.not = not;
        }

        public Object eval(Env env) {
            return (e.eval(env) == null) != not;
        }

        public DataType type(Function<String, DataType> t) {
            return DataType.BooleanType;
        }

        public void collectNames(Set<String> out) {
            e.collectNames(out);
        }

        public String toString() {
            return e + (not ? " is not null" : " is null");
        }
    }

    static final class In extends Expr {
        final Expr e;
        final List<Expr> items;
        final boolean not;

        In(Expr e, List<Expr> items, boolean not) {
            this.e = e;
            this.items = items;
            this.not = not;
        }

        public Object eval(Env env) {
            Object v = e.eval(env);
            List<Object> values = new ArrayList<>();
            for (Expr i : items) {
                Object x = i.eval(env);
                if (x instanceof Collection || (x != null && x.getClass().isArray())) {
                    values.addAll(asList(x));
                } else {
                    values.add(x);
                }
            }
            return compare(v, not ? "not in" : "in", values);
        }

        public DataType type(Function<String, DataType> t) {
            return DataType.BooleanType;
        }

        public void collectNames(Set<String> out) {
            e.collectNames(out);
            items.forEach(i -> i.collectNames(out));
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Expr i : items) {
                sb.append(sb.length() > 0 ? ", " : "").append(i);
            }
            return e + (not ? " not in (" : " in (") + sb + ")";
        }
    }

    static final class Case extends Expr {
        final Expr subject;
        final List<Expr> whens;
        final List<Expr> thens;
        final Expr otherwise;

        Case(Expr subject, List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.subject = subject;
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        public Object eval(Env env) {
            Object s = subject == null ? null : subject.eval(env);
            for (int i = 0; i < whens.size(); i++) {
                Object w = whens.get(i).eval(env);
                if (subject == null ? truth(w) : equal(s, w)) {
                    return thens.get(i).eval(env);
                }
            }
            return otherwise == null ? null : otherwise.eval(env);
        }

        public DataType type(Function<String, DataType> t) {
            DataType r = DataType.AnyType;
            for (Expr e : thens) {
                r = merge(r, e.type(t));
            }
            return otherwise == null ? r : merge(r, otherwise.type(t));
        }

        private static DataType merge(DataType a, DataType b) {
            if (a == DataType.AnyType) {
                return b;
            }
            if (b == DataType.AnyType || a == b) {
                return a;
            }
            return numType(a, b);
        }

        public void collectNames(Set<String> out) {
            if (subject != null) {
                subject.collectNames(out);
            }
            whens.forEach(e -> e.collectNames(out));
            thens.forEach(e -> e.collectNames(out));
            if (otherwise != null) {
                otherwise.collectNames(out);
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("case");
            if (subject != null) {
                sb.append(' ').append(subject);
            }
            for (int i = 0; i < whens.size(); i++) {
                sb.append(" when ").append(whens.get(i)).append(" then ").append(thens.get(i));
            }
            if (otherwise != null) {
                sb.append(" else ").append(otherwise);
            }
            return sb.append(" end").toString();
        }
    }

    static final class Func extends Expr {
        final String name;
        final List<Expr> args;
        final DataType castType;

        Func(String name, List<Expr> args, DataType castType) {
            this.name = name.toLowerCase(Locale.ROOT);
            this.args = args;
            this.castType = castType;
            if (!FUNCS.contains(this.name)) {
                throw new IllegalArgumentException("unknown function " + name);
            }
        }

        public Object eval(Env env) {
            Object[] a = new Object[args.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = args.get(i).eval(env);
            }
            Object x = a.length > 0 ? a[0] : null;
            switch (name) {
                case "nulltozero":
                    return x == null ? (Object) 0 : x;
                case "max":
                case "min":
                case "sum":
                case "avg":
                    return x;
                case "count":
                    return x == null ? 0L : 1L;
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    for (Object v : a) {
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                case "iif":
                    return truth(x) ? a[1] : a[2];
                case "abs":
                    return x == null ? null : x instanceof Integer ? (Object) Math.abs((Integer) x)
                            : x instanceof Long ? (Object) Math.abs((Long) x) : toBig(x).abs();
                case "round":
                    if (x == null || x instanceof Integer || x instanceof Long) {
                        return x;
                    }
                    return toBig(x).setScale(a.length > 1 ? toBig(a[1]).intValue() : 0, RoundingMode.HALF_UP);
                case "length":
                case "len":
                    return x == null ? null : (Object) x.toString().length();
                case "substring":
                case "substr": {
                    if (x == null) {
                        return null;
                    }
                    String s = x.toString();
                    int from = Math.max(0, Math.min(s.length(), toBig(a[1]).intValue() - 1));
                    int to = a.length > 2 ? Math.min(s.length(), from + toBig(a[2]).intValue()) : s.length();
                    return s.substring(from, Math.max(from, to));
                }
                case "trim":
                    return x == null ? null : x.toString().trim();
                case "upper":
                    return x == null ? null : x.toString().toUpperCase(Locale.ROOT);
                case "lower":
                    return x == null ? null : x.toString().toLowerCase(Locale.ROOT);
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Object v : a) {
                        sb.append(v == null ? "" : DataType.StringType.convert(v));
                    }
                    return sb.toString();
                }
                case "to_char":
                case "tochar":
                case "tostring":
                    if (x instanceof Date && a.length > 1) {
                        return new SimpleDateFormat(javaPattern(a[1].toString())).format((Date) x);
                    }
                    return DataType.StringType.convert(x);
                case "to_date":
                case "todate":
                    if (x instanceof String && a.length > 1) {
                        try {
                            return new SimpleDateFormat(javaPattern(a[1].toString())).parse((String) x);
                        } catch (ParseException e) {
                            throw new IllegalArgumentException("to_date: cannot read '" + x + "' as " + a[1]);
                        }
                    }
                    return toDate(x);
                case "to_int":
                case "toint":
                case "int":
                    return x == null ? null : (Object) toBig(x).intValue();
                case "to_long":
                    return x == null ? null : (Object) toBig(x).longValue();
                case "to_number":
                case "to_decimal":
                    return x == null ? null : toBig(x);
                case "cast":
                    return castType.convert(x);
                case "year":
                case "month":
                case "day": {
                    if (x == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(toDate(x));
                    return name.equals("year") ? c.get(Calendar.YEAR)
                            : name.equals("month") ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
                }
                case "date": {
                    if (a.length == 1) {
                        return x == null ? null : truncate(toDate(x));
                    }
                    if (x == null || a[1] == null || a[2] == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(toBig(x).intValue(), toBig(a[1]).intValue() - 1, toBig(a[2]).intValue());
                    return c.getTime();
                }
                case "dateadd": {
                    if (a[1] == null || a[2] == null) {
                        return null;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(toDate(a[2]));
                    c.add(unit(x.toString()), toBig(a[1]).intValue());
                    return c.getTime();
                }
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }

        public DataType type(Function<String, DataType> t) {
            switch (name) {
                case "nulltozero":
                case "abs":
                case "max":
                case "min":
                case "sum":
                case "isnull":
                case "ifnull":
                case "nvl":
                case "coalesce":
                    return args.get(0).type(t);
                case "iif":
                    return args.get(1).type(t);
                case "round":
                    DataType a = args.get(0).type(t);
                    return a == DataType.IntegerType || a == DataType.LongType ? a : DataType.BigDecimalType;
                case "count":
                    return DataType.LongType;
                case "avg":
                    return DataType.BigDecimalType;
                case "length":
                case "len":
                case "to_int":
                case "toint":
                case "int":
                case "year":
                case "month":
                case "day":
                    return DataType.IntegerType;
                case "to_long":
                    return DataType.LongType;
                case "to_number":
                case "to_decimal":
                    return DataType.BigDecimalType;
                case "cast":
                    return castType;
                case "to_date":
                case "todate":
                case "date":
                case "dateadd":
                    return DataType.DateType;
                default:
                    return DataType.StringType;
            }
        }

        public void collectNames(Set<String> out) {
            args.forEach(e -> e.collectNames(out));
        }

        public String toString() {
            if (castType != null) {
                return "cast(" + args.get(0) + " as " + castType.getName() + ")";
            }
            StringBuilder sb = new StringBuilder();
            for (Expr e : args) {
                sb.append(sb.length() > 0 ? ", " : "").append(e);
            }
            return name + "(" + sb + ")";
        }

        private static Date truncate(Date d) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }

        private static int unit(String u) {
            switch (u.toLowerCase(Locale.ROOT)) {
                case "year": case "yy": case "yyyy": return Calendar.YEAR;
                case "month": case "mm": case "m": return Calendar.MONTH;
                case "day": case "dd": case "d": return Calendar.DAY_OF_MONTH;
                case "hour": case "hh": return Calendar.HOUR_OF_DAY;
                case "minute": case "mi": case "n": return Calendar.MINUTE;
                case "second": case "ss": case "s": return Calendar.SECOND;
                default: throw new IllegalArgumentException("dateadd: unknown unit " + u);
            }
        }

        /** 'YYYY-MM-DD HH24:MI:SS' style patterns become Java patterns; Java patterns stay as they are. */
        private static String javaPattern(String p) {
            if (!p.equals(p.toUpperCase(Locale.ROOT))) {
                return p;
            }
            return p.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss");
        }
    }

    static final Set<String> FUNCS = new HashSet<>(Arrays.asList("nulltozero", "isnull", "ifnull", "nvl", "coalesce",
            "iif", "abs", "round", "length", "len", "substring", "substr", "trim", "upper", "lower", "concat", "to_char",
            "tochar", "tostring", "to_date", "todate", "to_int", "toint", "int", "to_long", "to_number", "to_decimal",
            "cast", "year", "month", "day", "date", "dateadd", "max", "min", "sum", "count", "avg"));
    static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("max", "min", "sum", "count", "avg"));

    // ------------------------------------------------------------------ parser

    static final class Parser {
        private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
                "like", "case", "when", "then", "else", "end", "true", "false", "as", "between", "asc", "desc"));
        private final String text;
        private final Object[] params;
        private int paramIndex;
        private final List<String[]> toks = new ArrayList<>(); // {kind, text}; kinds: n(ame) s(tring) d(igits) o(p) ?
        private final List<Integer> starts = new ArrayList<>();
        private int pos;

        Parser(String text, Object[] params) {
            if (text == null) {
                throw new IllegalArgumentException("expression is null");
            }
            this.text = text;
            this.params = params == null ? new Object[0] : params;
            lex();
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        private void lex() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                int s = i;
                String kind;
                if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unterminated string");
                        }
                        char d = text.charAt(i++);
                        if (d == '\'') {
                            if (i < n && text.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                    }
                    toks.add(new String[]{"s", sb.toString()});
                    starts.add(s);
                    continue;
                }
                if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (text.charAt(i) == 'L' || text.charAt(i) == 'l')
                            && (i + 1 >= n || !Character.isLetterOrDigit(text.charAt(i + 1)))) {
                        i++;
                    }
                    kind = "d";
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) {
                        i++;
                    }
                    kind = "n";
                } else if (c == '"' || c == '`') {
                    int e = text.indexOf(c, i + 1);
                    if (e < 0) {
                        throw error("unterminated quoted name");
                    }
                    toks.add(new String[]{"n", text.substring(i + 1, e)});
                    starts.add(s);
                    i = e + 1;
                    continue;
                } else if (c == '?') {
                    i++;
                    kind = "?";
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=")
                            || two.equals(">=") || two.equals("||")) {
                        i += 2;
                    } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                    kind = "o";
                }
                toks.add(new String[]{kind, text.substring(s, i)});
                starts.add(s);
            }
        }

        int tokenStart() {
            return pos < starts.size() ? starts.get(pos) : text.length();
        }

        String textFrom(int start) {
            return text.substring(start, tokenStart());
        }

        boolean peekEnd() {
            return pos >= toks.size();
        }

        void expectEnd() {
            if (!peekEnd()) {
                throw error("unexpected '" + toks.get(pos)[1] + "'");
            }
        }

        private String[] peek() {
            return pos < toks.size() ? toks.get(pos) : new String[]{"", ""};
        }

        boolean acceptOp(String op) {
            String[] t = peek();
            if (t[0].equals("o") && t[1].equals(op)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectOp(String op) {
            if (!acceptOp(op)) {
                throw error("expected '" + op + "'" + (peekEnd() ? " at the end" : " before '" + peek()[1] + "'"));
            }
        }

        private boolean isWord(String[] t, String w) {
            return t[0].equals("n") && t[1].equalsIgnoreCase(w);
        }

        boolean acceptWord(String w) {
            if (isWord(peek(), w)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean peekWord(int ahead, String w) {
            return pos + ahead < toks.size() && isWord(toks.get(pos + ahead), w);
        }

        /** A plain (non-keyword) name comes next (an alias without 'as'). */
        boolean peekName() {
            String[] t = peek();
            return t[0].equals("n") && !KEYWORDS.contains(t[1].toLowerCase(Locale.ROOT));
        }

        String aliasName() {
            String[] t = peek();
            if (!t[0].equals("n")) {
                throw error("expected an alias");
            }
            pos++;
            return t[1];
        }

        Expr expr() {
            Expr e = and();
            while (acceptWord("or")) {
                e = new Bin("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (acceptWord("and")) {
                e = new Bin("and", e, not());
            }
            return e;
        }

        private Expr not() {
            if (acceptWord("not")) {
                return new Unary("not", not());
            }
            return comparison();
        }

        private Expr comparison() {
            Expr e = sum();
            String[] t = peek();
            if (t[0].equals("o") && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t[1])) {
                pos++;
                return new Bin(t[1], e, sum());
            }
            if (acceptWord("is")) {
                boolean not = acceptWord("not");
                if (!acceptWord("null")) {
                    throw error("expected null after is");
                }
                return new IsNull(e, not);
            }
            boolean not = false;
            if (peekWord(0, "not") && (peekWord(1, "in") || peekWord(1, "like") || peekWord(1, "between"))) {
                pos++;
                not = true;
            }
            if (acceptWord("in")) {
                List<Expr> items = new ArrayList<>();
                if (acceptOp("(")) {
                    if (!acceptOp(")")) {
                        do {
                            items.add(expr());
                        } while (acceptOp(","));
                        expectOp(")");
                    }
                } else {
                    items.add(primary());
                }
                return new In(e, items, not);
            }
            if (acceptWord("like")) {
                return new Bin(not ? "not like" : "like", e, sum());
            }
            if (acceptWord("between")) {
                Expr lo = sum();
                if (!acceptWord("and")) {
                    throw error("expected and in between");
                }
                Expr r = new Bin("and", new Bin(">=", e, lo), new Bin("<=", e, sum()));
                return not ? new Unary("not", r) : r;
            }
            return e;
        }

        private Expr sum() {
            Expr e = product();
            while (true) {
                String[] t = peek();
                if (t[0].equals("o") && (t[1].equals("+") || t[1].equals("-") || t[1].equals("||"))) {
                    pos++;
                    e = new Bin(t[1], e, product());
                } else {
                    return e;
                }
            }
        }

        private Expr product() {
            Expr e = unary();
            while (true) {
                String[] t = peek();
                if (t[0].equals("o") && (t[1].equals("*") || t[1].equals("/") || t[1].equals("%"))) {
                    pos++;
                    e = new Bin(t[1], e, unary());
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (acceptOp("-")) {
                Expr e = unary();
                if (e instanceof Lit && ((Lit) e).value instanceof Number) {
                    return new Lit(arith("-", ((Lit) e).value instanceof Integer ? (Object) 0 : (Object) 0L, ((Lit) e).value));
                }
                return new Unary("-", e);
            }
            if (acceptOp("+")) {
                return unary();
            }
            return primary();
        }

        private Expr primary() {
            String[] t = peek();
            if (peekEnd()) {
                throw error("unexpected end");
            }
            pos++;
            switch (t[0]) {
                case "s":
                    return new Lit(t[1]);
                case "d":
                    return new Lit(number(t[1]));
                case "?":
                    if (paramIndex >= params.length) {
                        throw error("no parameter for placeholder " + (paramIndex + 1));
                    }
                    return new Lit(params[paramIndex++]);
                case "o":
                    if (t[1].equals("(")) {
                        Expr e = expr();
                        expectOp(")");
                        return e;
                    }
                    throw error("unexpected '" + t[1] + "'");
                default:
                    break;
            }
            String w = t[1].toLowerCase(Locale.ROOT);
            switch (w) {
                case "null":
                    return new Lit(null);
                case "true":
                    return new Lit(Boolean.TRUE);
                case "false":
                    return new Lit(Boolean.FALSE);
                case "case":
                    return caseExpr();
                default:
                    break;
            }
            if (acceptOp("(")) {
                List<Expr> args = new ArrayList<>();
                DataType castType = null;
                if (w.equals("count") && acceptOp("*")) {
                    args.add(new Lit(1));
                    expectOp(")");
                } else if (!acceptOp(")")) {
                    do {
                        args.add(expr());
                        if (w.equals("cast") && acceptWord("as")) {
                            castType = DataType.forName(aliasName());
                            if (castType == null) {
                                throw error("unknown type in cast");
                            }
                        }
                    } while (acceptOp(","));
                    expectOp(")");
                }
                if (w.equals("cast") && castType == null) {
                    throw error("cast needs 'as Type'");
                }
                try {
                    return new Func(t[1], args, castType);
                } catch (IllegalArgumentException e) {
                    throw error(e.getMessage());
                }
            }
            if (KEYWORDS.contains(w)) {
                throw error("unexpected '" + t[1] + "'");
            }
            return new Name(t[1]);
        }

        private Expr caseExpr() {
            Expr subject = peekWord(0, "when") ? null : expr();
            List<Expr> whens = new ArrayList<>();
            List<Expr> thens = new ArrayList<>();
            while (acceptWord("when")) {
                whens.add(expr());
                if (!acceptWord("then")) {
                    throw error("expected then");
                }
                thens.add(expr());
            }
            if (whens.isEmpty()) {
                throw error("case without when");
            }
            Expr otherwise = acceptWord("else") ? expr() : null;
            if (!acceptWord("end")) {
                throw error("expected end of case");
            }
            return new Case(subject, whens, thens, otherwise);
        }

        private Object number(String s) {
            if (s.endsWith("L") || s.endsWith("l")) {
                return Long.parseLong(s.substring(0, s.length() - 1));
            }
            if (s.indexOf('.') >= 0) {
                return new BigDecimal(s);
            }
            long v = Long.parseLong(s);
            return v == (int) v ? (Object) (int) v : (Object) v;
        }
    }
}
