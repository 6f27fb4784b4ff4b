/*
 * Writes recalculation errors to the class logger through a localized "余额重算:%1$s" template; the
 * single-argument overload logs an empty message.
 */
package kd.fi.cal.business.balance.recal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReCalMonitorLog {
    private static final Log LOG = LogFactory.getLog(ReCalMonitorLog.class);

    public static void error(Throwable e) {
        error("", e);
    }

    public static void error(String msg, Throwable e) {
        LOG.error(String.format(ResManager.loadKDString("余额重算:%1$s", "ReCalMonitorLog_0", "fi-cal-business", new Object[0]), msg), e);
    }
}
