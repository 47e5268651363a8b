/* Stand-in for the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The property's column in its table. */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
