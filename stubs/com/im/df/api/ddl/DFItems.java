// Stand-in for the item container of the IJC desktop host (absent) that entities and schemas return their fields and
// data trees in.
package com.im.df.api.ddl;

import java.util.List;

public interface DFItems<T> {

    List<T> getItems();

    /** Returns the item of the given id, null if there is none. */
    T findItemById(String id);
}
