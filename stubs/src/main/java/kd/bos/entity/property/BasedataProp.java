/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.meta.MetadataLoader;

/** A basedata field: holds the referenced entity's object; the column holds its id. */
public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
        this.propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null) {
            complexType = MetadataLoader.referenceType(baseEntityId);
        }
        return complexType;
    }
}
