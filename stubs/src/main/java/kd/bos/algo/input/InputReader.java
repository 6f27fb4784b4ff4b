/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.input;

import java.util.Iterator;
import java.util.ServiceLoader;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * Hook through which the query layer (the DATA part of the stand-in) reads OrmInput and DbInput for
 * Algo.createDataSet. The implementation is found with java.util.ServiceLoader: a public class with a no-arg
 * constructor, named in META-INF/services/kd.bos.algo.input.InputReader.
 */
public interface InputReader {

    /** Rows of the ORM query; when input.getGivenRowMeta() is not null, the result has exactly its fields and types. */
    DataSet readOrm(OrmInput input);

    /** Fields and types that the ORM query of the input gives (as ORM.createRowMeta(entity, selectFields)). */
    RowMeta ormRowMeta(OrmInput input);

    /** Rows of the SQL query, with the fields and types of input.getRowMeta(). */
    DataSet readDb(DbInput input);

    /** The registered reader; IllegalStateException if there is none. */
    static InputReader get() {
        return Holder.get();
    }

    /** Finds and keeps the reader. */
    final class Holder {
        private static volatile InputReader reader;

        private Holder() {
        }

        static InputReader get() {
            if (reader == null) {
                Iterator<InputReader> it = ServiceLoader.load(InputReader.class).iterator();
                if (!it.hasNext()) {
                    throw new IllegalStateException("no kd.bos.algo.input.InputReader registered in META-INF/services");
                }
                reader = it.next();
            }
            return reader;
        }
    }
}
