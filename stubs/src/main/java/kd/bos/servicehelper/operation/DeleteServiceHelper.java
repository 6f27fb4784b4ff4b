/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmEngine;
import kd.bos.standin.orm.OrmQuery;

/** Deletes data entities with their entries; answers the count of entities deleted. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), OrmQuery.primaryKeys(entityName, filters, null, -1));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        MainEntityType t = type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
        return OrmEngine.delete(t, Arrays.asList(pks));
    }
}
