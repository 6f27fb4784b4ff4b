/*
 * Builds minimal business-bill objects from cost records, holding only the id and bill number, so
 * a bill that no longer exists can still be handed to a sync step. Cost records of the given
 * entity are queried once, and one new object of that entity is created for each distinct business
 * bill id.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构造同步用的简单业务单据对象：只含单据ID、编号，用于业务单据已不可用（如已删除）时按成本记录发起反审核同步。
 */
public class SyncSimpleDycHelper {

    /**
     * 按有成本记录的业务单据ID构造业务单据对象（实体为 entity，编号取成本记录上的业务单据编号）
     */
    public List<DynamicObject> buildDelBizBillDycsByCostRecord(String entity, Set<Long> bizBillIds) {
        // LinkedHashMap keeps query order, and putIfAbsent keeps the first bill number seen when
        // one bill has several cost records.
        Map<Long, String> billNos = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("bizentityobject", "=", entity);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "bizbillid,bizbillno", filter.toArray())) {
            billNos.putIfAbsent(row.getLong("bizbillid"), row.getString("bizbillno"));
        }
        List<DynamicObject> bills = new ArrayList<>(billNos.size());
        for (Map.Entry<Long, String> billNo : billNos.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("id", billNo.getKey());
            // billno is set only when the entity defines that property.
            if (bill.getDataEntityType().getProperties().containsKey("billno")) {
                bill.set("billno", billNo.getValue());
            }
            bills.add(bill);
        }
        return bills;
    }
}
