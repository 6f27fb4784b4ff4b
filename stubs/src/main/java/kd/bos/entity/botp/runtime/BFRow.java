/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.botp.runtime;

/** A row of the bill-flow (BOTP) links: where the linked target row is. */
public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
