/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.OrmEngine;
import kd.bos.standin.orm.OrmQuery;

/**
 * Whole data entities (header, entries, basedata references) read from the database. The
 * objects always hold all properties of their type; the select list names what the caller reads.
 * "FromCache" reads the database as well: no stale copies are kept.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.load(mainType(type), Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), OrmQuery.primaryKeys(entityName, filters, orderBy, -1));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), OrmQuery.primaryKeys(entityName, filters, orderBy, top));
    }

    /** The entity with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    /**
     * The select list is dropped and the whole entity is loaded, so code that reads a field
     * missing from the list works in this stub even where the platform, which loads only the
     * listed fields, would not have loaded that field.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = OrmEngine.load(mainType(type), Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** The entities with these ids, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return OrmEngine.byId(OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return OrmEngine.byId(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return OrmEngine.byId(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.byId(load(entityName, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.byId(load(entityName, selectFields, filters, orderBy));
    }

    private static MainEntityType mainType(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }
}
