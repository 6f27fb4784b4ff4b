/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The tables of the bill-flow links: each entity entry that takes part has a table id (entity botp_tabledefine). */
public class ConvertMetaServiceHelper {

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "tableid",
                new QFilter("entitynumber", "=", entityNumber).and(new QFilter("entrykey", "=", entryKey)).toArray());
        if (row == null) {
            throw new KDBizException("No link table is defined for " + entityNumber + "." + entryKey + " (botp_tabledefine).");
        }
        return new TableDefine(row.getLong("tableid"));
    }

    /** A link table. */
    public static class TableDefine {

        private final Long tableId;

        public TableDefine(Long tableId) {
            this.tableId = tableId;
        }

        public Long getTableId() {
            return tableId;
        }
    }
}
