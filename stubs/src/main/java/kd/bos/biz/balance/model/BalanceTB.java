/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.standin.host.BalanceSettings;

/**
 * A balance table, from the product's settings: its entity (metadata gives table and columns),
 * its type ("period": one row per key and period, valid from {@code period} up to (not including)
 * {@code endperiod}; "realtime": one row per key), and the data type of each field. Every row has
 * the key column {@code keycol}, the same for all rows with the same dimensions. The snapshot
 * entity keeps what each bill added, so that it can be taken back.
 */
public class BalanceTB {

    private final String number;
    private final String type;
    private final String entity;
    private final String snapshotEntity;
    private final String periodCol;
    private final String endPeriodCol;
    private final String keyCol;
    private final Map<String, BizDataType> fieldTypes = new LinkedHashMap<>();
    private final Set<String> attributes = new LinkedHashSet<>();

    public BalanceTB(JSONObject json) {
        this.number = json.getString("number");
        this.type = json.containsKey("type") ? json.getString("type") : "period";
        this.entity = json.containsKey("entity") ? json.getString("entity") : number;
        this.periodCol = "period".equals(type) ? json.getString("period") : null;
        this.endPeriodCol = "period".equals(type) ? json.getString("endperiod") : null;
        this.keyCol = json.containsKey("keycol") ? json.getString("keycol") : "keycol";
        this.snapshotEntity = json.getString("snapshot");
        JSONObject fields = json.getJSONObject("fields");
        for (String field : fields.keySet()) {
            fieldTypes.put(field, BizDataType.valueOf(fields.getString(field)));
        }
        if (json.containsKey("attributes")) {
            attributes.addAll(json.getJSONArray("attributes").toJavaList(String.class));
        }
    }

    public static BalanceTB getBalanceTB(String number) {
        return BalanceSettings.get().table(number);
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** The main table of the balance. */
    public String getTb() {
        return getEntityType().getAlias();
    }

    /** The table that keeps what each bill added (the table of the snapshot entity). */
    public String getSnapshotTb() {
        return EntityMetadataCache.getDataEntityType(snapshotEntity).getAlias();
    }

    /** The entity of the snapshot rows: keycol, period, billid, rule, status (A added, B taken back), amounts. */
    public String getSnapshotEntity() {
        return snapshotEntity;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of("cal");
    }

    /** The field with the period (yyyymm, 0 for the opening) of a row; null without periods. */
    public String getPeriodCol() {
        return periodCol;
    }

    public String getEndPeriodCol() {
        return endPeriodCol;
    }

    public String getKeyCol() {
        return keyCol;
    }

    /** Field to the column that stores it, for every field of the balance (and the key and period fields). */
    public Map<String, String> getColFieldMap() {
        Map<String, String> map = new LinkedHashMap<>();
        MainEntityType type = getEntityType();
        Set<String> fields = new LinkedHashSet<>(fieldTypes.keySet());
        fields.addAll(attributes);
        fields.add(keyCol);
        if (periodCol != null) {
            fields.add(periodCol);
            fields.add(endPeriodCol);
        }
        for (String field : fields) {
            IDataEntityProperty property = type.findProperty(field);
            if (property == null) {
                throw new IllegalStateException("Balance " + number + ": no field " + field + " in entity " + entity);
            }
            map.put(field, property.getAlias());
        }
        return map;
    }

    /** Field to the extension of the table that stores it: all fields are in the main table (""). */
    public Map<String, String> getColTbMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String field : getColFieldMap().keySet()) {
            map.put(field, "");
        }
        return map;
    }

    public Set<String> getColsByDataType(BizDataType... types) {
        Set<BizDataType> wanted = EnumSet.noneOf(BizDataType.class);
        Collections.addAll(wanted, types);
        Set<String> cols = new LinkedHashSet<>();
        fieldTypes.forEach((field, t) -> {
            if (wanted.contains(t)) {
                cols.add(field);
            }
        });
        return cols;
    }

    /** Fields set from the first row that makes a balance row, not part of its key (e.g. calorg). */
    public Set<String> getAttributes() {
        return Collections.unmodifiableSet(attributes);
    }

    public Map<String, BizDataType> getFieldTypes() {
        return Collections.unmodifiableMap(fieldTypes);
    }
}
