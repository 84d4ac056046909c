// Stand-in for com.im.df.api.ddl.DFEntity of the IJC desktop host (absent): an entity (table) of a schema.
package com.im.df.api.ddl;

public interface DFEntity {

    String getId();

    String getName();

    DFField getIdField();

    DFItems<DFField> getFields();
}
