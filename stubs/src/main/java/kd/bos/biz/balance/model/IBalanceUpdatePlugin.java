/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.model;

import java.util.List;

/** A plug-in of an update rule: adds the transforms the rule's rows go through. */
public interface IBalanceUpdatePlugin {

    void addTransform(List<IDataTransform> transformCollector, UpdateRule rule);
}
