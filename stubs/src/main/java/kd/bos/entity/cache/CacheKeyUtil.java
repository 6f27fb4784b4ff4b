/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.cache;

/**
 * Keys of shared caches and locks are prefixed with the account (tenant database) id. The stand-in
 * has one account, whose id the system property {@code kd.account.id} sets (default "1").
 */
public class CacheKeyUtil {

    public static String getAcctId() {
        return System.getProperty("kd.account.id", "1");
    }
}
