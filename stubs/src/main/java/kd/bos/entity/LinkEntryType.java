/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

/** The link entry of a bill (source-bill tracking rows). */
public class LinkEntryType extends EntryType {

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
