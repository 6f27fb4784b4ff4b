/*
 * Maps the three run states of a check item to the single-letter codes stored on the result entry.
 */
package kd.fi.cal.business.datacheck;

/**
 * @Description: 检查结果分录上检查项的运行状态
 */
public enum RunningStatus {

    WAITING("A"),
    RUNNING("B"),
    COMPLETED("C");

    private String value;

    RunningStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
