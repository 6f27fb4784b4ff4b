/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Queries over entities (waits for the expression language). */
public final class OrmQuery {

    public static OrmQuery run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        throw new UnsupportedOperationException("stand-in ORM query not ready: " + entity);
    }

    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        throw new UnsupportedOperationException("stand-in ORM query not ready: " + entity);
    }

    public DynamicObjectCollection toCollection() {
        throw new UnsupportedOperationException();
    }
}
