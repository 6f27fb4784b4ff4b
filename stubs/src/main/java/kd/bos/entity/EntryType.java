/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

/** An entry (rows under a parent): its table holds the row id, the parent's id and the seq. */
public class EntryType extends EntityType {

    private String parentColumn;
    private String seqColumn;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The column holding the parent row's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** The column holding the row's position, or null. */
    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }
}
