/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the inventory application's service scmc/im InvBillStatusService: the inventory
 * bills of an owner, dated in a range (biztime), still in a status (billstatus), by bill entity
 * (entities with metadata here that have biztime and the owner on the entry, billentry.owner).
 */
public class InvBillStatusService {

    private static final String[] BILLS = {"im_purinbill", "im_saloutbill", "im_otherinbill", "im_otheroutbill",
        "im_transinbill", "im_transoutbill", "im_productinbill", "im_materialreqoutbill", "im_ospurinbill",
        "im_osmaterialreqoutbill", "im_assembbill", "im_disassemblebill", "im_adjustbill"};

    public Map<String, Set<Long>> bizBillStatusCheck(Map<String, Object> param) {
        Map<String, Set<Long>> result = new HashMap<>();
        for (String entity : BILLS) {
            try {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                if (type.findProperty("biztime") == null || type.findProperty("billentry.owner") == null) {
                    continue;
                }
            } catch (KDException e) {
                continue;
            }
            QFilter filter = new QFilter("billentry.owner", "=", param.get("ownerId"))
                    .and(new QFilter("billstatus", "=", param.get("billStatus")))
                    .and(new QFilter("biztime", "<=", (Date) param.get("endDate")));
            if (param.get("beginDate") != null) {
                filter.and(new QFilter("biztime", ">=", (Date) param.get("beginDate")));
            }
            Set<Long> ids = new HashSet<>();
            for (DynamicObject bill : QueryServiceHelper.query(entity, "id", filter.toArray())) {
                ids.add(bill.getLong("id"));
            }
            if (!ids.isEmpty()) {
                result.put(entity, ids);
            }
        }
        return result;
    }
}
