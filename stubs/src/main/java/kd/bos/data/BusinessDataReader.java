/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Reads data entities; loadRefence reads the referenced basedata of objects that hold only ids. */
public class BusinessDataReader {

    /**
     * This stub ignores the type argument and resolves each object's references through the
     * objects' own types, where the platform loads references by the type passed in.
     */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                resolve((DynamicObject) o);
            }
        }
    }

    private static void resolve(DynamicObject o) {
        for (Object v : o.getValues().values().toArray()) {
            if (v instanceof DynamicObject && ((DynamicObject) v).isReference()) {
                DynamicObject ref = (DynamicObject) v;
                for (IDataEntityProperty p : ref.getDataEntityType().getProperties()) {
                    if (p != ref.getDataEntityType().getPrimaryKey()) {
                        ref.get(p.getName());
                        break;
                    }
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row);
                }
            }
        }
    }
}
