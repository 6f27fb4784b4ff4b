/*
 * Maps each cost price source code to a designated-cost flag and a localized name, and converts
 * between comma-joined code strings and the stored multi-select form, where codes sit between a
 * leading and a trailing comma. Every string helper goes through split, which drops null and blank
 * pieces, so "A,G" and ",A,G," give the same code list. The two-argument getCostPriceSourceValue
 * keeps the existing order and moves a repeated code to the end, so the last code is the current
 * source. The SQL constant is only handed out; its parameters are source, designated flag and
 * entry id, in that order.
 */
package kd.fi.cal.common.enums;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 成本价格来源（核算成本记录分录 costpricesource，多选：",A,G,"，最后一个为当前来源）及是否指定成本 designatedcost
 */
public enum CostPriceSourceTypeEnum {
    /**
     * The second argument is the designated-cost flag: "1" for A, B and D, and "0" for C, E, F and
     * G.
     */
    DOCUMENT_SPECIFICATION("A", "1", new MultiLangEnumBridge("单据指定", "CostPriceSourceTypeEnum_0", "fi-cal-business")),
    GET_COST_SPECIFICATION("B", "1", new MultiLangEnumBridge("取价", "CostPriceSourceTypeEnum_1", "fi-cal-business")),
    CALCULATE_COST_SPECIFICATION("C", "0", new MultiLangEnumBridge("出库核算", "CostPriceSourceTypeEnum_2", "fi-cal-business")),
    STAND_COST_SPECIFICATION("D", "1", new MultiLangEnumBridge("标准成本", "CostPriceSourceTypeEnum_3", "fi-cal-business")),
    FEE_TEMP_SPECIFICATION("E", "0", new MultiLangEnumBridge("费用暂估", "CostPriceSourceTypeEnum_4", "fi-cal-business")),
    FEE_SHARE_SPECIFICATION("F", "0", new MultiLangEnumBridge("费用分摊", "CostPriceSourceTypeEnum_5", "fi-cal-business")),
    GROUP_COST_SPECIFICATION("G", "0", new MultiLangEnumBridge("成组取价", "CostPriceSourceTypeEnum_6", "fi-cal-business"));

    private static final String COSTPRICESOURCE_SQL =
            "update t_cal_calcostrecordentry set fcostpricesource = ?, fdesignatedcost = ? where fentryid = ?";

    private final String value;
    private final String designated;
    private final MultiLangEnumBridge bridge;

    CostPriceSourceTypeEnum(String value, String designated, MultiLangEnumBridge bridge) {
        this.value = value;
        this.designated = designated;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否指定成本："1" 指定，"0" 非指定
     */
    public String getDesignated() {
        return designated;
    }

    public String getDesc() {
        return bridge.getDescription();
    }

    public static CostPriceSourceTypeEnum getEnumByValue(String value) {
        for (CostPriceSourceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // An unknown code returns null, and so does a null argument, because the equals check
        // fails for every constant.
        return null;
    }

    /**
     * 来源编码串（"A,G" 或 ",A,G,"）转成多选字段存储值 ",A,G,"，空串返回 " "
     */
    public static String getCostPriceSourceValue(String sources) {
        List<String> list = split(sources);
        // Example: "A, G" is split into [A, G] and becomes ",A,G,". A null, empty or "," argument
        // gives an empty list and returns a single space.
        return list.isEmpty() ? " " : "," + String.join(",", list) + ",";
    }

    /**
     * 在已有来源后追加新来源（已存在时移到最后）
     */
    public static String getCostPriceSourceValue(String oldSources, String newSource) {
        // LinkedHashSet keeps the first-seen order and drops duplicates. Example: old ",A,G," with
        // new "A" gives [A, G]; removing A gives [G]; adding A gives [G, A]; the result is
        // ",G,A,".
        Set<String> set = new LinkedHashSet<>(split(oldSources));
        set.remove(newSource);
        set.add(newSource);
        return getCostPriceSourceValue(String.join(",", set));
    }

    /**
     * 单个来源编码的存储值
     */
    public static String getValueStrBySourceValue(String value) {
        return getCostPriceSourceValue(value);
    }

    /**
     * 取来源串中最后（当前）的来源编码，没有时返回原串
     */
    public static String getLastByCostPriceSource(String sources) {
        List<String> list = split(sources);
        // Example: ",A,G," returns "G". A string with no codes, such as " ", comes back unchanged,
        // and null comes back as null.
        return list.isEmpty() ? sources : list.get(list.size() - 1);
    }

    /**
     * 来源串转成各来源名称，以逗号连接
     */
    public static String getAllNameByCostPriceSources(String sources) {
        List<String> names = new ArrayList<>(4);
        // Codes with no matching constant are skipped, so ",A,X," yields only the name for A.
        for (String source : split(sources)) {
            CostPriceSourceTypeEnum type = getEnumByValue(source);
            if (type != null) {
                names.add(type.getDesc());
            }
        }
        return String.join(",", names);
    }

    /**
     * 按分录更新成本价格来源与指定成本的 SQL，参数：来源、指定成本、分录id
     */
    public static String getCostpriceSourceSql() {
        return COSTPRICESOURCE_SQL;
    }

    private static List<String> split(String sources) {
        List<String> list = new ArrayList<>(4);
        if (sources == null) {
            return list;
        }
        // Each piece is trimmed, so spaces around the commas do not become part of a code.
        for (String s : sources.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }
}
