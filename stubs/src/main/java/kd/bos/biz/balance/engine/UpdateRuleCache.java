/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.standin.host.BalanceSettings;

/** The update rules of the balance tables, from the product's settings. */
public class UpdateRuleCache {

    /** The rules that update the balance table and pass the filter, in the order of the settings. */
    public static List<UpdateRule> getUpdateRuleByBal(String balance, IRuleFilter filter) {
        List<UpdateRule> rules = new ArrayList<>();
        for (UpdateRule rule : BalanceSettings.get().rules()) {
            if (rule.getBalanceNo().equals(balance) && (filter == null || filter.filter(rule))) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
