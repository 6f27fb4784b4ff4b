/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

/**
 * Input of an ORM query: entity, select list and QFilters, as QueryServiceHelper.queryDataSet takes them.
 * The rows come from the InputReader that the query layer provides. With a rowMeta, the result has its fields and types.
 */
public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    /** The filters, may be null. */
    public QFilter[] getFilters() {
        return filters;
    }

    /** The fields and types of the result: the one given, else the query layer's (kept, so that changes to it apply). */
    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = InputReader.get().ormRowMeta(this);
        }
        return rowMeta;
    }

    /** The RowMeta given to the constructor or already asked for, or null. */
    public RowMeta getGivenRowMeta() {
        return rowMeta;
    }
}
