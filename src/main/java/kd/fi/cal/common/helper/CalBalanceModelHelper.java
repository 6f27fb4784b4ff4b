/*
 * Picks the balance model from a database switch and builds balance dimension field lists from
 * BalanceDimFieldParser, with cost element and cost sub-element always taken out so callers decide
 * whether to append them. The list forms are sorted by name, and the two element fields are added
 * after the sort.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.cal.business.balance.BalanceDimFieldParser;

/**
 * 核算余额模型：新余额表 cal_bal（数据库参数 cal_balance_newmodel 为真）或旧余额表 cal_balance。
 * 余额维度字段由 BalanceDimFieldParser 按当前模型解析；新模型另有成本要素、成本子要素两个维度。
 */
public class CalBalanceModelHelper {

    /**
     * 余额模型开关的数据库参数
     */
    private static final String NEW_BALANCE_KEY = "cal_balance_newmodel";

    private static final String[] ELEMENT_FIELDS = {"costelement", "costsubelement"};

    /**
     * 是否新余额模型（cal_bal）
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(NEW_BALANCE_KEY);
    }

    /**
     * 当前余额模型的维度字段（不含成本要素）
     */
    public static Set<String> getDimField() {
        Set<String> dims = new BalanceDimFieldParser().getDimFields();
        for (String field : ELEMENT_FIELDS) {
            // Removing a field the set lacks does nothing, so the result never holds either
            // element field, whether or not the parser returns them.
            dims.remove(field);
        }
        return dims;
    }

    /**
     * 旧余额表 cal_balance 的维度字段
     */
    public static Set<String> getBalanceDimField() {
        return getDimField();
    }

    /**
     * 当前余额模型的全部核算维度字段（不含成本要素、成本子要素，需要时由调用方另加），返回可修改的新集合
     */
    public static Set<String> getAllDimField() {
        return new HashSet<>(getDimFieldList(false));
    }

    /**
     * 余额维度字段列表（按名称排序），withElement 为真时追加成本要素、成本子要素
     */
    public static List<String> getDimFieldList(boolean withElement) {
        List<String> dims = new ArrayList<>(getDimField());
        // Only the parser fields are sorted; the element fields go at the end. For example,
        // {material, lot} with elements gives "lot,material,costelement,costsubelement".
        Collections.sort(dims);
        if (withElement) {
            Collections.addAll(dims, ELEMENT_FIELDS);
        }
        return dims;
    }

    /**
     * 余额维度字段，逗号分隔，withElement 为真时含成本要素、成本子要素
     */
    public static String getDimFields(boolean withElement) {
        return String.join(",", getDimFieldList(withElement));
    }
}
