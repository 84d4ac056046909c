// Stand-in for com.im.df.api.ddl.DFEntities of the IJC desktop host (absent): tests of the kind of an entity.
package com.im.df.api.ddl;

public final class DFEntities {

    private DFEntities() {
    }

    /** Returns true when the entity has a structure field. */
    public static boolean isStructureEntity(DFEntity entity) {
        for (DFField field : entity.getFields().getItems()) {
            if (DFFields.isStructure(field)) {
                return true;
            }
        }
        return false;
    }
}
