/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algox;

import java.util.Arrays;

import kd.bos.algo.Row;

/** A row of bare values, read by index (it has no field names). */
public class RowX implements Row {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        throw new IllegalArgumentException("RowX has no field names: " + field);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
