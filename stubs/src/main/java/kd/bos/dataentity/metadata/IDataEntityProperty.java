/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of a data entity type; its alias is the column that stores it. */
public interface IDataEntityProperty {

    String getName();

    /** The column that stores the property ("" for a property without a column). */
    String getAlias();

    LocaleString getDisplayName();

    /** The type that holds this property. */
    IDataEntityType getParent();

    /** The Java class of the values. */
    Class<?> getPropertyType();
}
