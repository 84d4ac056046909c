// Stand-in for com.im.df.api.chem.Structure of the IJC desktop host (absent): a structure value of a field.
package com.im.df.api.chem;

public interface Structure {

    /** Returns the molecule of the chemistry toolkit. */
    Object getNative();
}
