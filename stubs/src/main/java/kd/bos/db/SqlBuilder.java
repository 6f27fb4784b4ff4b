/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** SQL text built in pieces, with its parameters in order. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... params) {
        sql.append(text);
        if (params != null) {
            for (Object p : params) {
                this.params.add(p);
            }
        }
        return this;
    }

    /** Appends "field in (?, ?, ...)" with the values as parameters ("1 = 0" for no values). */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
