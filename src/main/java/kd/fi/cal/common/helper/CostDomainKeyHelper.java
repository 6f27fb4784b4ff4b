/*
 * Builds a cost-domain key from a cost account, a calculation range and a material ID plus two
 * free-form suffixes, which are set one by one through the setters before the key is read. The
 * three IDs are joined with underscores, and the divide-basis value and the dimension value are
 * then appended directly with no separator.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 成本域：成本账簿 + 成本计算范围 + 物料 + 划分依据值（仅无明细分录的计算范围）+ 计算维度值。
 * 依次设置各部分后取成本域key。
 */
public class CostDomainKeyHelper {

    private Long costaccount;
    private Long calrange;
    private Long material;
    /**
     * Both suffixes default to empty so that an unset part adds nothing to the key, and the
     * setters turn null back into empty.
     */
    private String divideBasisValue = "";
    private String calDimensionValue = "";

    /**
     * 成本域的固定维度字段（返回可修改的新列表）
     */
    public List<String> getCostDomainList() {
        return new ArrayList<>(Arrays.asList("costaccount", "calrange", "material"));
    }

    /**
     * 成本域key：账簿_范围_物料_划分依据值计算维度值（各值以 _ 结尾，空值为 #）
     */
    public String getCostDomainDimsionKey() {
        // An unset Long ID prints as "null". For example, 1, 2 and 3 with suffixes "a_" and "b_"
        // give "1_2_3_a_b_".
        return costaccount + "_" + calrange + "_" + material + "_" + divideBasisValue + calDimensionValue;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public void setCalrange(Long calrange) {
        this.calrange = calrange;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public void setDivideBasisValue(String divideBasisValue) {
        this.divideBasisValue = divideBasisValue == null ? "" : divideBasisValue;
    }

    public void setCalDimensionValue(String calDimensionValue) {
        this.calDimensionValue = calDimensionValue == null ? "" : calDimensionValue;
    }
}
