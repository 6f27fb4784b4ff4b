/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

/** Reduces the rows of one group (or of a whole DataSet) to rows of the result meta. */
public abstract class ReduceGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
