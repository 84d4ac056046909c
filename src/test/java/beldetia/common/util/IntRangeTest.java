/*
 * Covers how IntRange parses range strings, merges parts that touch or overlap, iterates with
 * reset and a count limit, handles open-ended bounds and union and intersection, and refuses
 * malformed input.
 */
package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class IntRangeTest {

    @Test
    void rangeStringIsParsedFusedAndIterated() {
        // Parts are sorted and merged: 2-4 and 5 touch, so they fuse into 2-5, and 0x0B is read as
        // hex 11, which gives 7 numbers in all.
        IntRange r = new IntRange("8-9, 2-4,5 ,0x0B");
        assertEquals("2-5,8-9,11", r.toString());
        assertEquals(7, r.size());
        assertTrue(r.hasNext());
        // A second hasNext call does not advance the iteration.
        assertTrue(r.hasNext());
        assertEquals(2, r.next());
        // toArray lists every member from the start, yet it leaves the iterator exhausted
        // afterwards.
        assertArrayEquals(new int[] {2, 3, 4, 5, 8, 9, 11}, r.toArray());
        assertFalse(r.hasNext());
        assertThrows(NoSuchElementException.class, r::next);

        // reset rewinds the iteration, and a maximum count of three cuts toArray to the first
        // three members.
        r.reset();
        r.setMaxCount(3);
        assertArrayEquals(new int[] {2, 3, 4}, r.toArray());
    }

    @Test
    void openEndsUnionAndIntersection() {
        // An open start begins at 1 and an open end runs up to Integer.MAX_VALUE.
        IntRange r = new IntRange("-3,7-");
        assertEquals("1-3,7-", r.toString());
        assertEquals(Integer.MAX_VALUE, r.max());
        assertTrue(r.contains(1_000_000));
        assertFalse(r.contains(5));

        // 4-5 fills the gap after 3 and touches 7, so the two parts join.
        r.unionWith(new IntRange(4, 5));
        assertEquals("1-5,7-", r.toString());
        r.intersectionWith(new IntRange("3-8"));
        assertEquals("3-5,7-8", r.toString());
        // 6 lies in neither 3-5 nor 7-8, so the intersection is empty, and min then reports -1.
        r.intersectionWith(new IntRange(6, 6));
        assertEquals(-1, r.min());
        // Pairs given out of order that touch, 4-6 and 1-3, equal the single range 1-6.
        assertEquals(new IntRange(new int[][] {{4, 6}, {1, 3}}), new IntRange("1-6"));
    }

    @Test
    void malformedRangesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new IntRange("5-2"));
        assertThrows(IllegalArgumentException.class, () -> new IntRange("1,x"));
        assertThrows(IllegalArgumentException.class, () -> new IntRange(new int[][] {{1, 2, 3}}));
        // A reversed pair, a non-number, a pair of three values and a negative bound are each
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new IntRange(-1, 2));
        assertFalse(IntRange.isValidRangeString(","));
        assertFalse(IntRange.isValidRangeString("3-1"));
        // Overlapping parts such as 1-3 and 2 still make a valid range string.
        assertTrue(IntRange.isValidRangeString("1-3,2"));
    }
}
