/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.io.Serializable;

/** Maps each row of a DataSet to one row of the result meta; sourceRowMeta is the meta of the rows it reads. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
