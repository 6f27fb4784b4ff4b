/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.InputReader;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.db.SqlDataSets;

/** Reads the ORM and SQL inputs of Algo.createDataSet (registered in META-INF/services). */
public class OrmInputReader implements InputReader {

    @Override
    public DataSet readOrm(OrmInput input) {
        OrmQuery q = OrmQuery.run(input.getEntityName(), input.getSelectFields(), filters(input.getFilters()), null, -1);
        RowMeta given = input.getGivenRowMeta();
        return given == null ? q.toDataSet(input.getAlgoKey()) : q.toDataSet(input.getAlgoKey(), given);
    }

    @Override
    public RowMeta ormRowMeta(OrmInput input) {
        return OrmQuery.rowMeta(input.getEntityName(), input.getSelectFields());
    }

    @Override
    public DataSet readDb(DbInput input) {
        return input.getRowMeta() == null ? SqlDataSets.query(input.getAlgoKey(), input.getSql(), input.getParams())
                : SqlDataSets.query(input.getAlgoKey(), input.getSql(), input.getParams(), input.getRowMeta());
    }

    private static QFilter[] filters(Object[] fs) {
        if (fs == null) {
            return null;
        }
        QFilter[] out = new QFilter[fs.length];
        for (int i = 0; i < fs.length; i++) {
            out[i] = (QFilter) fs[i];
        }
        return out;
    }
}
