// Stand-in for com.im.df.api.ddl.DFField of the IJC desktop host (absent): a field (column) of an entity.
package com.im.df.api.ddl;

public interface DFField {

    String getId();

    String getName();

    /** The name of the data type, e.g. INTEGER, TEXT, STRUCTURE. */
    String getType();

    DFEntity getEntity();

    /** The class of the values. */
    Class<?> getFieldClass();
}
