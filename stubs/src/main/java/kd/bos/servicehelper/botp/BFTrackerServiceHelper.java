/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The bill-flow links, from the data (entity botp_bfrow: source table, bill and entry row, target
 * table, bill and entry row; the tables are those of botp_tabledefine).
 */
public class BFTrackerServiceHelper {

    /** The rows made from the given entry rows of the source entity, in any target. */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, String sourceEntryKey, Long[] sourceEntryIds) {
        Long tableId = ConvertMetaServiceHelper.loadTableDefine(sourceEntity, sourceEntryKey).getTableId();
        List<BFRow> rows = new ArrayList<>();
        QFilter filter = new QFilter("stableid", "=", tableId).and(new QFilter("sid", "in", sourceEntryIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_bfrow", "ttableid,tbillid",
                filter.toArray(), "id")) {
            rows.add(new BFRow(new BFRowId(link.getLong("ttableid"), link.getLong("tbillid"))));
        }
        return rows;
    }
}
