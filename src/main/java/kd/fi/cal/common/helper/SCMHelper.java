/*
 * Collects the ids of inventory transaction schemes and of inventory types flagged to carry
 * forward amounts, both through one shared query helper.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链基础资料中参与存货核算（结转金额）的库存事务与库存类型。
 */
public class SCMHelper {

    /**
     * 结转金额的库存事务ID
     */
    public static Set<Long> getCalInvSchemes() {
        return getForwardAmountIds("im_invscheme");
    }

    /**
     * 结转金额的库存类型ID
     */
    public static Set<Long> getCalInvTypes() {
        return getForwardAmountIds("bd_invtype");
    }

    private static Set<Long> getForwardAmountIds(String entity) {
        Set<Long> ids = new HashSet<>(16);
        // Each call queries afresh with nothing cached; an entity with no flagged rows gives an
        // empty set.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("isforwardamount", "=", true).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
