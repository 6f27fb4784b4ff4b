/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.metadata.balance.policy;

/**
 * One line of a rule's field map: the balance field and where it comes from. Convert type "0": a
 * field of the bill, named by its key ({@code material}, the entry it is in left out); "1": an
 * expression or a path through other data.
 */
public class BalanceFieldMapItem {

    private final String targetField;
    private final String sourceField;
    private final String convertType;

    public BalanceFieldMapItem(String targetField, String sourceField, String convertType) {
        this.targetField = targetField;
        this.sourceField = sourceField;
        this.convertType = convertType;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getConvertType() {
        return convertType;
    }
}
