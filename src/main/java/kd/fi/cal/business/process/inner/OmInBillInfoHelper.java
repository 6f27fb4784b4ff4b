/*
 * Finds outsourcing receipt bills whose queried entry rows all carry a given subtype. It reads
 * bill id and entry subtype in one data set and folds the rows per bill.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委外入库单信息：按分录的委外子类型（如 N 不供料）找出业务单据
 */
public class OmInBillInfoHelper {

    private static final String OM_IN_BILL = "im_ospurinbill";

    /**
     * 找出给定分录全部为指定子类型的委外入库单，放入 result
     *
     * @param bizBillIds      委外入库单id
     * @param bizBillEntryIds 参与判断的分录id
     * @param subType         子类型
     * @param result          符合的单据id
     */
    public void getSubTypeAndBizId(Set<Long> bizBillIds, Set<Long> bizBillEntryIds, String subType, Set<Long> result) {
        // With no bill ids nothing is queried and result is left unchanged.
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", bizBillIds);
        // A null or empty entry id set means every entry of the bills is checked.
        if (bizBillEntryIds != null && !bizBillEntryIds.isEmpty()) {
            filter.and("billentry.id", "in", bizBillEntryIds);
        }
        Map<Long, Boolean> billAllMatch = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), OM_IN_BILL,
                "id,billentry.subtype as subtype", filter.toArray(), null)) {
            for (Row row : dataSet) {
                Long billId = row.getLong("id");
                boolean match = subType.equals(row.getString("subtype"));
                // Rows are combined by AND, so a bill stays true only if every row matches; for
                // example, subtypes N,N give true and N,Y give false.
                billAllMatch.merge(billId, match, (a, b) -> a && b);
            }
        }
        // Bills with no returned rows never enter the map and are not added; result must be a
        // mutable set from the caller and is appended to, not cleared.
        for (Map.Entry<Long, Boolean> entry : billAllMatch.entrySet()) {
            if (entry.getValue()) {
                result.add(entry.getKey());
            }
        }
    }
}
