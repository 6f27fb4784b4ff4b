/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A multi-basedata field: rows (table with fpkid, the owner's id and fbasedataid) whose
 * "fbasedataid" holds a referenced entity.
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
