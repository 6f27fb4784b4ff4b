/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.metadata.balance;

import kd.bos.standin.host.BalanceSettings;

/** The cached state of the balance tables. */
public class BalanceRuleCacheUtils {

    /** Forgets the cached state of the table (e.g. stopped or not), so that it is read again. */
    public static void removeBalVersion(String balance) {
        BalanceSettings.reset(balance);
    }
}
