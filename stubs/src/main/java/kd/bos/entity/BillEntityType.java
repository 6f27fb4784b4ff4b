/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

/** The type of a bill (has a status and an audit flow). */
public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
