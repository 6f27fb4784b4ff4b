/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * An operation plug-in: the operation engine creates one for each run of an operation that the
 * entity's metadata names it for, and calls its events.
 */
public abstract class AbstractOperationServicePlugIn {

    /** Before the entities are loaded: the fields the plug-in reads (the stand-in loads every field). */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /** After the operation's own work is done and saved. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
