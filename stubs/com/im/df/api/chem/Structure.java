// Stand-in for com.im.df.api.chem.Structure of the IJC desktop host (absent): a structure value of a field.
package com.im.df.api.chem;

public interface Structure {

    /** @return the molecule of the chemistry toolkit */
    Object getNative();
}
