/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/** Input made of the rows of a DataSet. */
public class DataSetInput implements Input {
    private final DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet dataSet) {
        this(dataSet, dataSet.getRowMeta());
    }

    public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
        this.dataSet = dataSet;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
