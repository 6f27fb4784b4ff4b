/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.orm.OrmEngine;

/** Writes data entities: new ones get ids; entries are written as they are held. */
public class SaveServiceHelper {

    /** Saves and answers the same objects (now with their ids). */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
        return dataEntities;
    }

    /** Saves data entities given as objects of the type. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        OrmEngine.save(objs);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        OrmEngine.save(dataEntities);
    }
}
