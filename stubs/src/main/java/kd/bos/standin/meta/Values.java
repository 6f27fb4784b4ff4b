/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.meta;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** Conversions between the value kinds of the stand-in (null, String, Long, Integer, BigDecimal, Boolean, Date). */
public final class Values {

    private Values() {
    }

    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class || type.isInstance(v)) {
            return v;
        }
        if (type == Long.class) {
            return toLong(v);
        } else if (type == Integer.class) {
            return (int) toLong(v);
        } else if (type == BigDecimal.class) {
            return toBigDecimal(v);
        } else if (type == Boolean.class) {
            return toBoolean(v);
        } else if (type == String.class) {
            return toStr(v);
        } else if (type == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.contains(".") ? new BigDecimal(s).longValue() : Long.parseLong(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        } else if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        } else if (v instanceof java.time.LocalDate) {
            return java.sql.Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String p : patterns) {
            if (p.replace("'", "").length() == s.length() || p.equals("yyyy-MM-dd HH:mm:ss.SSS") && s.length() > 19) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Whether v stands for "no value" as an id: null, 0 or blank. */
    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        } else if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        return v.toString().trim().isEmpty() || "0".equals(v.toString().trim());
    }
}
