/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * One row of a DataSet. Getters by name or index convert the stored value (null stays null):
 * numbers across Integer/Long/BigDecimal, numeric strings to numbers, anything to its text,
 * 1/0/"1"/"0"/"true"/"false" to Boolean, epoch millis and date strings to Date.
 */
public interface Row {

    Object get(int index);

    /** The named value; IllegalArgumentException naming the field if the row has none. */
    Object get(String field);

    default String getString(int i) {
        return (String) DataType.StringType.convert(get(i));
    }

    default String getString(String f) {
        return (String) DataType.StringType.convert(get(f));
    }

    default Long getLong(int i) {
        return (Long) DataType.LongType.convert(get(i));
    }

    default Long getLong(String f) {
        return (Long) DataType.LongType.convert(get(f));
    }

    default Integer getInteger(int i) {
        return (Integer) DataType.IntegerType.convert(get(i));
    }

    default Integer getInteger(String f) {
        return (Integer) DataType.IntegerType.convert(get(f));
    }

    default BigDecimal getBigDecimal(int i) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(i));
    }

    default BigDecimal getBigDecimal(String f) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(f));
    }

    default Boolean getBoolean(int i) {
        return (Boolean) DataType.BooleanType.convert(get(i));
    }

    default Boolean getBoolean(String f) {
        return (Boolean) DataType.BooleanType.convert(get(f));
    }

    default Date getDate(int i) {
        return (Date) DataType.DateType.convert(get(i));
    }

    default Date getDate(String f) {
        return (Date) DataType.DateType.convert(get(f));
    }

    default Timestamp getTimestamp(int i) {
        return (Timestamp) DataType.TimestampType.convert(get(i));
    }

    default Timestamp getTimestamp(String f) {
        return (Timestamp) DataType.TimestampType.convert(get(f));
    }
}
