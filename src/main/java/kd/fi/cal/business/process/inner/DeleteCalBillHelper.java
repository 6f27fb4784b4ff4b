/*
 * Deletes cost-accounting data linked to business bills. It gathers the bills' primary keys, reads
 * matching cost records to get their record and calculation-bill ids, and removes bill-group
 * relations for those calculation bills. It then deletes the records' subentity rows and the
 * calculation bills, choosing the bill entities by the group-model setting.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class DeleteCalBillHelper {

    public void deleteCalBills(DynamicObject[] bizBills) {

        if (bizBills == null ||bizBills.length < 1 ) {
            return;
        }
        // Only the first bill's entity type is checked, so the whole array is treated as one type.
        if ("im_initbill".equals(bizBills[0].getDataEntityType().getName())) {
            return;
        }
        Set<Long> bizBillIds = new HashSet<Long>(16);
        for (DynamicObject item : bizBills) {

            // Assumes primary keys are Long; duplicate bills collapse in the set.
            bizBillIds.add((Long)item.getPkValue());

        }
        removeAllRecord(bizBillIds);
    }

    private void removeAllRecord(Set<Long> bizBillIds) {
        // The same bizbillid filter is reused later for the calculation-bill deletes.
        QFilter qs = new QFilter("bizbillid", "in", bizBillIds);
        QFilter[] filter = qs.toArray();

        Set<Object> recordIds = new HashSet<>(8);
        Set<Object> calBillIds = new HashSet<Object>(16);
        try (DataSet dataSet =QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id,billno,calbillid,isinitbill,entry.id,biztype", filter, null)) {
            for (Row row : dataSet) {
                  recordIds.add(row.getLong("id"));
                  calBillIds.add(row.getLong("calbillid"));
            }
        }

        BillGroupRelationHelper billGroupRelationHelper = new BillGroupRelationHelper();
        // Relations for the collected calbillid values are removed before any rows are deleted.
        billGroupRelationHelper.getAndRemoveRelations(calBillIds,false);
        DeleteServiceHelper.delete("cal_costrecord_subentity",
                new QFilter("id", "in", recordIds).toArray());
        // In the group model one entity holds the bills; otherwise inbound and outbound bills are
        // deleted separately.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            DeleteServiceHelper.delete("cal_calbill_pk", qs.toArray());
        }else{
            DeleteServiceHelper.delete("cal_incalbill", qs.toArray());
            DeleteServiceHelper.delete("cal_outcalbill", qs.toArray());
        }
    }
}
