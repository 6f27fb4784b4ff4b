/*
 * Runs an ORM query in which fields of a JSON-stored sub-entry can be selected like ordinary
 * fields. The select list is rewritten first. Plain items pass through unchanged, sub-entry names
 * become j_ columns, and other dotted names inside the same expressions become t_ aliased ORM
 * columns. Each bill's JSON is expanded into one output row per data array, copying the bill
 * columns and converting the JSON values. The built set is finally projected with the rewritten
 * expressions.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询以JSON保存的子分录：子分录（如 entryentity.subentryentity）的行存放在分录字段 subentryentity_json 中，
 * 格式为 {"index": [字段...], "data": [[值...], ...]}。查询时每个JSON行展开为一行，
 * 选择字段中可引用子分录字段（entryentity.subentryentity.x）及其与单据字段的运算。
 */
public class JsonEntryServiceHelper {

    /**
     * Matches dotted identifiers such as entryentity.price; names without a dot are left as
     * written.
     */
    private static final Pattern DOTTED_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");

    /**
     * @param subEntryPath JSON子分录的路径，如 entryentity.subentryentity
     */
    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entity, String selectFields, String subEntryPath,
            QFilter[] filters, String orderBy) {
        String prefix = subEntryPath + ".";
        List<String> ormItems = new ArrayList<>(16);
        List<String> finalItems = new ArrayList<>(16);
        Map<String, String> regularNames = new LinkedHashMap<>(8);
        Set<String> jsonFields = new LinkedHashSet<>(8);
        // Items are split on commas, and each may carry a case-insensitive "as" alias.
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] exprAlias = item.split("(?i)\\s+as\\s+");
            String expr = exprAlias[0].trim();
            String alias = exprAlias.length > 1 ? exprAlias[1].trim() : null;
            // Items that never mention the sub-entry path go straight to the ORM query. They are
            // selected later by alias, or by the expression text when there is no alias.
            if (!expr.contains(prefix)) {
                ormItems.add(item);
                finalItems.add(alias != null ? alias : expr);
                continue;
            }
            StringBuffer sb = new StringBuffer();
            Matcher m = DOTTED_NAME.matcher(expr);
            // Example with path entryentity.subentryentity: "entryentity.subentryentity.sub_qty *
            // entryentity.price as amt" becomes "j_sub_qty * t_entryentity_price as amt". It also
            // queries entryentity.price as t_entryentity_price and records sub_qty as a JSON
            // field. Without an alias, the name after the last dot is used.
            while (m.find()) {
                String name = m.group();
                String col;
                if (name.startsWith(prefix)) {
                    jsonFields.add(name.substring(prefix.length()));
                    col = "j_" + name.substring(prefix.length());
                } else {
                    col = regularNames.computeIfAbsent(name, k -> "t_" + k.replace('.', '_'));
                }
                m.appendReplacement(sb, col);
            }
            m.appendTail(sb);
            finalItems.add(sb + " as " + (alias != null ? alias : expr.substring(expr.lastIndexOf('.') + 1)));
        }
        for (Map.Entry<String, String> name : regularNames.entrySet()) {
            ormItems.add(name.getKey() + " as " + name.getValue());
        }
        // The JSON text is read under the fixed alias j_json, which is dropped from the output
        // columns below.
        ormItems.add(subEntryPath + "_json as j_json");
        DataSet bills = QueryServiceHelper.queryDataSet(algoKey, entity, String.join(",", ormItems), filters, orderBy);
        RowMeta billMeta = bills.getRowMeta();
        List<Field> fields = new ArrayList<>(16);
        for (Field field : billMeta.getFields()) {
            if (!"j_json".equals(field.getName())) {
                fields.add(field);
            }
        }
        for (String jsonField : jsonFields) {
            fields.add(new Field("j_" + jsonField, isLongField(jsonField) ? DataType.LongType : DataType.BigDecimalType));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // Each output row has the bill columns first, in query order, then one column per JSON
        // field in the order each was first referenced.
        int regularCount = fields.size() - jsonFields.size();
        for (Row row : bills) {
            String json = row.getString("j_json");
            // A bill with empty JSON, or with no index or data array, produces no rows at all
            // rather than a row of zeros.
            if (json == null || json.trim().isEmpty()) {
                continue;
            }
            JSONObject obj = JSON.parseObject(json);
            JSONArray index = obj.getJSONArray("index");
            JSONArray data = obj.getJSONArray("data");
            if (index == null || data == null) {
                continue;
            }
            for (int i = 0; i < data.size(); i++) {
                JSONArray values = data.getJSONArray(i);
                Object[] out = new Object[fields.size()];
                for (int c = 0; c < regularCount; c++) {
                    out[c] = row.get(fields.get(c).getName());
                }
                int c = regularCount;
                for (String jsonField : jsonFields) {
                    // Values are found by name in each bill's own index, so JSON column order may
                    // differ between bills. A missing field or a short data array gives 0.
                    int pos = index.indexOf(jsonField);
                    Object value = pos < 0 || pos >= values.size() ? null : values.get(pos);
                    out[c++] = value == null ? (isLongField(jsonField) ? 0L : BigDecimal.ZERO)
                            : isLongField(jsonField) ? Long.valueOf(value.toString()) : new BigDecimal(value.toString());
                }
                builder.append(out);
            }
        }
        bills.close();
        return builder.build().select(finalItems.toArray(new String[0]));
    }

    /**
     * Chooses the column type by name. id, seq, names ending in _id or element, and the three
     * listed material, currency and unit fields are Long; all other fields are BigDecimal.
     */
    private static boolean isLongField(String field) {
        return "id".equals(field) || "seq".equals(field) || field.endsWith("_id") || field.endsWith("element")
                || "sub_material".equals(field) || "sub_currency".equals(field) || "sub_baseunit".equals(field);
    }
}
