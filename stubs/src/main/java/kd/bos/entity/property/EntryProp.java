/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** An entry of an entity: a collection of rows of the entry type. */
public class EntryProp extends DynamicCollectionProperty {
}
