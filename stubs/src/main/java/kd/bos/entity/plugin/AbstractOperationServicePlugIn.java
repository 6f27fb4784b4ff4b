/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * An operation plug-in: the operation engine creates one for each run of an operation that the
 * entity's metadata names it for, and calls its events.
 */
public abstract class AbstractOperationServicePlugIn {

    /** After the operation's own work is done and saved. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
