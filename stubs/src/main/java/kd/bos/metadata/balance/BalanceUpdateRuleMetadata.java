/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

/** The design of an update rule, as the rule designer holds it. */
public class BalanceUpdateRuleMetadata {

    private final RuleElement ruleElement;

    public BalanceUpdateRuleMetadata(BalanceFieldMapPolicy fieldMapPolicy) {
        this.ruleElement = new RuleElement(fieldMapPolicy);
    }

    public RuleElement getRuleElement() {
        return ruleElement;
    }

    /** The rule's element: its policies. */
    public static class RuleElement {

        private final BalanceFieldMapPolicy fieldMapPolicy;

        RuleElement(BalanceFieldMapPolicy fieldMapPolicy) {
            this.fieldMapPolicy = fieldMapPolicy;
        }

        public BalanceFieldMapPolicy getFieldMapPolicy() {
            return fieldMapPolicy;
        }
    }
}
