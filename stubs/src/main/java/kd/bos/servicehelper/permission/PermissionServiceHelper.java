/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Function permissions, from the grants in the data (entity perm_grant: user, dimension type,
 * organisation, application, entity, permission item). A grant with organisation 0 holds for every
 * organisation; one with permission item "*" for every item of the entity. No grant is a refusal.
 */
public class PermissionServiceHelper {

    /** 1 when the user has the permission item on the entity in the organisation, 0 when not. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum,
            String permItemId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("dimtype", "=", dimType))
                .and(new QFilter("org", "in", new Long[] {orgId, 0L}))
                .and(new QFilter("appid", "=", appId))
                .and(new QFilter("entity", "=", entityNum))
                .and(new QFilter("permitem", "in", new String[] {permItemId, "*"}));
        return QueryServiceHelper.exists("perm_grant", filter.toArray()) ? 1 : 0;
    }
}
