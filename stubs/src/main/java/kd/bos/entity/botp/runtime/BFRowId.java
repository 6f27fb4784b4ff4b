/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.botp.runtime;

/** The place of a linked row: the table (entity entry) it is in and its bill. */
public class BFRowId {

    private final Long tableId;
    private final Long billId;

    public BFRowId(Long tableId, Long billId) {
        this.tableId = tableId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
