/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The fields of a DataSet's rows. Names are matched exactly first, then ignoring case. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field... fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The named field; IllegalArgumentException naming it if there is none. */
    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    /** The named field, or null if there is none and not failOnMissing. */
    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** Index of the named field, -1 if there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    /** Index of the named field; if there is none: -1, or IllegalArgumentException when failOnMissing. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
            }
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName(), i);
            }
            index = m;
        }
        Integer i = name == null ? null : index.get(name);
        if (i == null && name != null) {
            i = index.get(name.toLowerCase(Locale.ROOT));
        }
        if (i == null && failOnMissing) {
            throw new IllegalArgumentException("no field '" + name + "' in " + Arrays.toString(getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
