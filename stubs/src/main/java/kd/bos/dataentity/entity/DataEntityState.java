/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.entity;

/** The state of a data entity: whether it was read from (or already written to) the database. */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
