/*
 * Defines the sources that can produce a balance amount. Each constant carries a one-letter code,
 * and getName turns that code into a short lowercase label.
 */
package kd.fi.cal.business.balance;

/**
 * 余额发生额来源
 */
public enum BalanceSourceEnum {

    /**
     * Codes run A through P in declaration order, with X reserved for OTHER.
     */
    COSTRECORD_CREATE("A"),
    INSTANTLY_COST("B"),
    FEE_ESTIMATE("C"),
    FEE_DIVIDE("D"),
    DEAL_ABNORMAL_COST("E"),
    CAL_INCOST("F"),
    CAL_OUTCOST("G"),
    COSTADJUST_AUDIT("H"),
    COSTRECORD_DELETE("I"),
    COSTADJUST_UNAUDIT("J"),
    WRITE_OFF("K"),
    INITBILL_DELETE("L"),
    FEE_ESTIMATE_CANCEL("M"),
    FEE_DIVIDE_CANCEL("N"),
    COST_UPDATE_INTERFACE("O"),
    COST_UPDATE_REWORK("P"),
    OTHER("X");

    /**
     * Fixed by the constructor. getValue returns it as is, and getName branches on it.
     */
    private String value;

    BalanceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is derived from the letter code, not from the constant name. For example,
     * COSTRECORD_DELETE holds "I" and gives "del". INITBILL_DELETE holds "L" and also gives "del",
     * so the label alone cannot tell them apart.
     */
    public String getName() {
        // Starts as the code so that a letter without a branch below would be returned unchanged.
        // Every current constant has a branch.
        String name = value;
        if ("A".equals(value)) {
            name = "create";
        } else if ("B".equals(value)) {
            name = "import";
        } else if ("C".equals(value)) {
            name = "estim";
        } else if ("D".equals(value)) {
            name = "share";
        } else if ("E".equals(value)) {
            name = "exp";
        } else if ("F".equals(value)) {
            name = "incal";
        } else if ("G".equals(value)) {
            name = "calout";
        } else if ("H".equals(value)) {
            name = "audit";
        } else if ("I".equals(value)) {
            name = "del";
        } else if ("J".equals(value)) {
            name = "unaudit";
        } else if ("K".equals(value)) {
            name = "wf";
        } else if ("L".equals(value)) {
            name = "del";
        } else if ("M".equals(value)) {
            name = "unest";
        } else if ("N".equals(value)) {
            name = "unshare";
        } else if ("O".equals(value)) {
            name = "inf";
        } else if ("P".equals(value)) {
            name = "infrw";
        } else if ("X".equals(value)) {
            // OTHER is the only constant with code "X".
            name = "other";
        }
        return name;
    }
}
