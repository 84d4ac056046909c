// Part of the in-memory stand-in of the IJC desktop host (absent): the container of fields and data trees.
package com.im.df.mem;

import com.im.df.api.ddl.DFItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

final class MemItems<T> implements DFItems<T> {

    private final List<T> items = new ArrayList<>();
    private final Function<T, String> idOf;

    MemItems(Function<T, String> idOf) {
        this.idOf = idOf;
    }

    void add(T item) {
        items.add(item);
    }

    @Override
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public T findItemById(String id) {
        for (T item : items) {
            if (idOf.apply(item).equals(id)) {
                return item;
            }
        }
        return null;
    }
}
