/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.metadata.balance.policy;

import java.util.List;

/** The field map of an update rule. */
public class BalanceFieldMapPolicy {

    private final List<BalanceFieldMapItem> items;

    public BalanceFieldMapPolicy(List<BalanceFieldMapItem> items) {
        this.items = items;
    }

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return items;
    }
}
