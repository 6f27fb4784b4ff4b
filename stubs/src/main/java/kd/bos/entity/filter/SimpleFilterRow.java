/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a saved filter: a field (its key, or a path from it such as {@code material.number}),
 * a compare type (an operator: {@code =}, {@code <>}, {@code >}, {@code >=}, {@code <}, {@code <=},
 * {@code in}, {@code not in}, {@code like}, {@code not like}, {@code is null}, {@code is not null};
 * or the code {@code 17}, "is one of", = {@code in}), its values, brackets around it, and the logic
 * that joins it to the row before ({@code 0} or {@code and}: and, {@code 1} or {@code or}: or).
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket;
    private String rightBracket;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
