/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmQuery;

/** The object-relational mapper: queries over entities (as QueryServiceHelper) and their row shapes. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The fields and types that a query of the entity with this select list gives. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return OrmQuery.rowMeta(entityName, selectFields);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return OrmQuery.run(entityName, selectFields, filters, null, -1).toDataSet(algoKey);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, -1).toDataSet(algoKey);
    }

    /** The rows of the DataSet as plain objects whose properties are its fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType t = new DynamicObjectType("plain");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            t.addProperty(new DynamicSimpleProperty(meta.getFieldName(i), Object.class));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.getValues().put(meta.getFieldName(i), r.get(i));
            }
            out.add(o);
        }
        return out;
    }
}
