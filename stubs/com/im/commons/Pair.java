// Stand-in for com.im.commons.Pair of the IJC desktop host's library (absent): an immutable pair.
package com.im.commons;

public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }
}
