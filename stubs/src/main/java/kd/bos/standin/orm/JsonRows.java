/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntryType;
import kd.bos.standin.db.Database;
import kd.bos.standin.meta.Values;

/**
 * The rows of a JSON sub-entry, kept as text in a column of their entry row:
 * {"index": ["id", "seq", "field", "basedata", "basedata_id", ...], "data": [[...], ...]}.
 */
final class JsonRows {

    private JsonRows() {
    }

    static DynamicObjectCollection read(EntryType type, DynamicObject parent, String text) {
        DynamicObjectCollection rows = new DynamicObjectCollection(type, parent);
        if (text == null || text.trim().isEmpty()) {
            return rows;
        }
        JSONObject json = JSON.parseObject(text);
        JSONArray index = json.getJSONArray("index");
        JSONArray data = json.getJSONArray("data");
        for (int r = 0; data != null && r < data.size(); r++) {
            JSONArray values = data.getJSONArray(r);
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < index.size() && i < values.size(); i++) {
                String name = index.getString(i);
                if (type.getProperty(name) != null && !(type.getProperty(name) instanceof DynamicCollectionProperty)) {
                    row.set(name, values.get(i));
                }
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }

    static String write(DynamicObjectCollection rows) {
        EntryType type = (EntryType) rows.getDynamicObjectType();
        List<String> index = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                index.add(p.getName());
                if (p instanceof DynamicComplexProperty) {
                    index.add(p.getName() + "_id");
                }
            }
        }
        JSONArray data = new JSONArray();
        int seq = 0;
        for (DynamicObject row : rows) {
            seq++;
            if (Values.isEmptyId(row.getPkValue())) {
                row.setPkValue(Database.nextId());
            }
            if (type.getProperty("seq") != null && row.getInt("seq") == 0) {
                row.set("seq", seq);
            }
            JSONArray values = new JSONArray();
            for (String n : index) {
                Object v = n.endsWith("_id") && type.getProperty(n) == null ? row.get(n) : row.getValues().get(n);
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            data.add(values);
        }
        JSONObject json = new JSONObject(true);
        json.put("index", index);
        json.put("data", data);
        return json.toJSONString();
    }
}
