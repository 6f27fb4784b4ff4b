/*
 * Maintains the cal_whitelist rows, one per entity and bill. writeWhiteList inserts rows only for
 * bills not yet listed, and deleteWhiteList removes rows by entity and bill id. Both return at
 * once on a null or empty id list.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能核算白名单（cal_whitelist）：审核、核销后的核算单据记入白名单，等待生成智能核算单；
 * 反审核、反核销时移出。
 */
public class WhiteListHelper {

    private static final String ENTITY = "cal_whitelist";

    /**
     * 把单据记入白名单（已在名单中的不重复记入）
     */
    public static void writeWhiteList(String entity, List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Existing rows for this entity and these ids are loaded, so only the missing ids are
        // inserted.
        QFilter filter = new QFilter("entity", "=", entity).and("billid", "in", billIds);
        List<Long> newIds = new ArrayList<>(billIds);
        for (DynamicObject old : BusinessDataServiceHelper.load(ENTITY, "billid", filter.toArray())) {
            // Long.valueOf makes this call List.remove(Object), which removes the id value rather
            // than the element at that index.
            newIds.remove(Long.valueOf(old.getLong("billid")));
        }
        // All rows written in one call share the same createtime.
        Date now = new Date();
        List<DynamicObject> rows = new ArrayList<>(newIds.size());
        for (Long billId : newIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("entity", entity);
            row.set("billid", billId);
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 把单据移出白名单
     */
    public static void deleteWhiteList(String entity, List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Deletion works by filter, so ids that are not listed are ignored.
        DeleteServiceHelper.delete(ENTITY, new QFilter("entity", "=", entity).and("billid", "in", billIds).toArray());
    }
}
