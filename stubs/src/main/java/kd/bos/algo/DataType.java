/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Type of a DataSet field; each type converts a value into its own Java class (null stays null). */
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();
    /** The type of a value nothing is known about (a null literal); keeps values as they are. */
    public static final DataType AnyType = new kd.bos.algo.datatype.AnyType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Converts a value into this type's Java class; IllegalArgumentException if it cannot. */
    public abstract Object convert(Object value);

    @Override
    public String toString() {
        return name;
    }

    /** The type of a Java value. */
    public static DataType typeOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        if (v instanceof String || v instanceof Character) {
            return StringType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof Timestamp) {
            return TimestampType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    /** The type named in a cast: Long, Integer/Int, BigDecimal/Decimal/Double/Number, String/Varchar, Boolean, Date, Timestamp. */
    public static DataType forName(String n) {
        switch (n.toLowerCase(Locale.ROOT).replace("type", "")) {
            case "long": case "bigint": return LongType;
            case "int": case "integer": return IntegerType;
            case "bigdecimal": case "decimal": case "double": case "number": case "numeric": return BigDecimalType;
            case "string": case "varchar": case "char": case "text": return StringType;
            case "boolean": case "bool": return BooleanType;
            case "date": case "datetime": return DateType;
            case "timestamp": return TimestampType;
            default: return null;
        }
    }

    // ---- conversions shared by the types

    protected static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: '" + v + "'");
            }
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        throw new IllegalArgumentException("not a number: " + v + " (" + v.getClass().getName() + ")");
    }

    protected static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd"}) {
            if (s.length() == p.length() || (p.endsWith("SSS") && s.length() > 19 && s.length() <= 23)) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: '" + v + "'");
    }
}
