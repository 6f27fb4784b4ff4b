/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.db.Database;
import kd.bos.standin.db.SqlDataSets;

/**
 * Raw SQL on the one stand-in database, run as written (tables of entity metadata are created
 * first). Ids come from one sequence.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        Database.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Database.update(sql.getSQL(), sql.getParams());
        return true;
    }

    public static int update(DBRoute route, String sql) {
        return Database.update(sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return Database.update(sql.getSQL(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.batch(sql, params);
    }

    /** The rows of the query as a DataSet: fields named by the column labels (lower case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlDataSets.query(algoKey, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlDataSets.query(algoKey, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return SqlDataSets.query(algoKey, sql.getSQL(), sql.getParams());
    }

    /** A statement on this thread's connection; the caller binds, runs and closes it. */
    public static PreparedStatement prepareStatement(DBRoute route, String sql) {
        try {
            return Database.prepare(sql, null);
        } catch (SQLException e) {
            throw Database.error(e, "SQL failed: " + sql);
        }
    }

    public static long genLongId(String tableName) {
        return Database.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }
}
