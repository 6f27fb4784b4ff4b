/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.standin.host.BalanceSettings;

/** Reads the design of an update rule from the product's settings, by the rule's id. */
public class BalanceUpdateRuleReader {

    public BalanceUpdateRuleMetadata loadMeta(String ruleId, boolean fromCache) {
        UpdateRule rule = BalanceSettings.get().rule(ruleId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(rule.getEntityNumber());
        List<BalanceFieldMapItem> items = new ArrayList<>();
        for (Map.Entry<String, String> e : rule.getTargetSrcColMap().entrySet()) {
            String source = e.getValue();
            String[] parts = source.split("\\.");
            String key = parts[parts.length - 1];
            IDataEntityProperty property = source.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?") ? type.findProperty(key) : null;
            IDataEntityType parent = property == null ? null : property.getParent();
            boolean direct = property != null
                    && (parts.length == 1 ? parent == type || parent.getName().equals(type.getName())
                            : parent.getName().equals(parts[0]));
            items.add(new BalanceFieldMapItem(e.getKey(), direct ? key : source, direct ? "0" : "1"));
        }
        return new BalanceUpdateRuleMetadata(new BalanceFieldMapPolicy(items));
    }
}
