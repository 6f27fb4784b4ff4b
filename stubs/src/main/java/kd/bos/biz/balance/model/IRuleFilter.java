/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.model;

/** Chooses update rules; by default the enabled ones. */
public interface IRuleFilter {

    default boolean filter(UpdateRule rule) {
        return rule.isEnable();
    }
}
