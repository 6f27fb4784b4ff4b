/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.formula;

/** What an expression reads its names from: the current row. */
public class BOSExpressionContext {

    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }
}
