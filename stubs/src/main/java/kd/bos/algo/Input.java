/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

/** A source of rows for Algo.createDataSet: DataSetInput, OrmInput, DbInput. */
public interface Input {
    /** The fields and types of the input's rows. */
    RowMeta getRowMeta();
}
