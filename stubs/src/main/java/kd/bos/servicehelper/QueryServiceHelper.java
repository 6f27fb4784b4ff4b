/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmQuery;

/**
 * Queries over entities: select lists of property paths and expressions, filters, order. A path
 * through an entry gives one row per entry row; a path through a basedata field reads the
 * referenced entity; a basedata field alone gives its id. Rows come as plain objects whose
 * properties are the select aliases.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, -1).toDataSet(algoKey);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, top).toDataSet(algoKey);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmQuery.run(entityName, selectFields, filters, null, -1).toCollection();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, -1).toCollection();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, top).toCollection();
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmQuery.run(entityName, selectFields, filters, orderBys, -1).toCollection();
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = OrmQuery.run(entityName, selectFields, filters, null, 1).toCollection();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmQuery.primaryKeys(entityName, filters, null, 1).isEmpty();
    }

    /** The ids of the entities that pass the filters (top < 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return OrmQuery.primaryKeys(entityName, filters, orderBys, top);
    }
}
