/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/** Input of a raw SQL query on a DB route, with '?' parameters; the result has the fields and types of rowMeta. */
public class DbInput implements Input {
    private final String algoKey;
    private final String dbRoute;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String dbRoute, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
