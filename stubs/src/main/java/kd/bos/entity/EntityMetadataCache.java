/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

import java.util.Collection;

import kd.bos.standin.meta.MetadataLoader;

/** The entity types, read once from metadata/<entity>.json (see MetadataLoader). */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return MetadataLoader.get(entityName);
    }

    /** The entity type with only the named properties. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        return MetadataLoader.subType(MetadataLoader.get(entityName), properties);
    }
}
