/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

/** A sub-entry stored as JSON text in its parent row. */
public class JsonSubEntryType extends SubEntryType {

    public JsonSubEntryType() {
    }

    public JsonSubEntryType(String name) {
        super(name);
    }
}
