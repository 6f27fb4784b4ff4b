/*
 * Each value equals its constant name. CalProcessHandle compares it with the action name and uses
 * it in the processor-chain key, so renaming a value needs a matching properties key.
 */
package kd.fi.cal.common.enums;

/**
 * 核算同步动作：业务单据同步、核销、重估等进入核算处理时的动作名，值即动作名
 */
public enum ActionEnum {
    SUBMIT("SUBMIT"),
    UN_SUBMIT("UN_SUBMIT"),
    AUDIT("AUDIT"),
    UN_AUDIT("UN_AUDIT"),
    RESYNC("RESYNC"),
    AUTORESYNC("AUTORESYNC"),
    SALE_WRITEOFF("SALE_WRITEOFF"),
    SALE_UN_WRITEOFF("SALE_UN_WRITEOFF"),
    PUR_WRITEOFF("PUR_WRITEOFF"),
    PUR_UN_WRITEOFF("PUR_UN_WRITEOFF"),
    MATERIALWRITEOFF("MATERIALWRITEOFF"),
    REESTIMATE("REESTIMATE"),
    FEESHARE_NEW("FEESHARE_NEW");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
