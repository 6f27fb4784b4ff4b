/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.db;

import java.sql.Types;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** Results of raw SQL as DataSets: fields named by the column labels, typed by the column types. */
public final class SqlDataSets {

    private SqlDataSets() {
    }

    public static DataSet query(String algoKey, String sql, Object[] params) {
        Database.Result r = Database.select(sql, params);
        Field[] fs = new Field[r.labels.length];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(r.labels[i], type(r.sqlTypes[i]));
        }
        return build(algoKey, new RowMeta(fs), r, null);
    }

    /** The rows with exactly the fields of the given meta (matched to the columns by name, any case). */
    public static DataSet query(String algoKey, String sql, Object[] params, RowMeta meta) {
        Database.Result r = Database.select(sql, params);
        return build(algoKey, meta, r.labels, r.rows, "the SQL " + sql);
    }

    private static DataSet build(String algoKey, RowMeta meta, Database.Result r, int[] idx) {
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(meta);
        for (Object[] row : r.rows) {
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = meta.getDataType(i).convert(row[idx == null ? i : idx[i]]);
            }
            b.append(v);
        }
        return b.build();
    }

    /** Rows of named values as a DataSet with exactly the fields of the meta, matched by name (any case). */
    public static DataSet build(String algoKey, RowMeta meta, String[] names, List<Object[]> rows, String source) {
        int[] idx = new int[meta.getFieldCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = -1;
            for (int j = 0; j < names.length; j++) {
                if (names[j].equalsIgnoreCase(meta.getFieldName(i))) {
                    idx[i] = j;
                }
            }
            if (idx[i] < 0) {
                throw new IllegalArgumentException(source + " gives no field " + meta.getFieldName(i));
            }
        }
        Database.Result r = new Database.Result();
        r.rows.addAll(rows);
        return build(algoKey, meta, r, idx);
    }

    public static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.BigDecimalType;
            case Types.BOOLEAN: case Types.BIT: return DataType.BooleanType;
            case Types.DATE: return DataType.DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DataType.TimestampType;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NCHAR: case Types.NVARCHAR: return DataType.StringType;
            default: return DataType.AnyType;
        }
    }
}
