/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity as JSON: an object of its property values by name; a reference as its id (or an
 * object with its id); an entry as an array of row objects; a multi-basedata field as an array of
 * row objects or of ids. Names the type does not know are skipped.
 */
public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String text, Object target) {
        return read(JSON.parseObject(text), binder.getType());
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (String k : json.keySet()) {
            IDataEntityProperty p = type.getProperty(k);
            Object v = json.get(k);
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    if (r instanceof JSONObject) {
                        rows.add(read((JSONObject) r, ((DynamicCollectionProperty) p).getItemType()));
                    } else {
                        rows.addNew().set("fbasedataid", r);
                    }
                }
            } else if (p instanceof DynamicComplexProperty && v instanceof JSONObject) {
                o.set(k, ((JSONObject) v).get("id"));
            } else if (p != null && !(p instanceof DynamicCollectionProperty)) {
                o.set(k, v);
            }
        }
        return o;
    }

    public String serializeToString(Object value, Object context) {
        return write((DynamicObject) value).toJSONString();
    }

    private static JSONObject write(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getValues().get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(write(r));
                }
                json.put(p.getName(), rows);
            } else if (v instanceof DynamicObject) {
                json.put(p.getName(), ((DynamicObject) v).getPkValue());
            } else if (v != null) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }
}
