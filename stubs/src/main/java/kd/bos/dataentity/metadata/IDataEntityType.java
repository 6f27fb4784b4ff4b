/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: a named set of properties, held by a parent type (entries) or none. */
public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    /** The property by name, or null. */
    IDataEntityProperty getProperty(String name);

    IDataEntityProperty getPrimaryKey();

    /** The table of the entity. */
    String getAlias();

    LocaleString getDisplayName();
}
