package beldetia.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class PrimitiveVectorsTest {

    @Test
    void byteVectorCollectsReadBytes() {
        ByteVector v = new ByteVector(2);
        v.addAll(new byte[] {5, 3});
        v.add((byte) 9);
        v.add(0, (byte) 7);
        v.addElements(new byte[] {1, 2, 3}, 1, 10);
        assertEquals("[7,5,3,9,2,3]", v.toString());
        assertEquals(3, v.remove(2));
        assertTrue(v.removeElement((byte) 3));
        v.sort();
        assertArrayEquals(new byte[] {2, 5, 7, 9}, v.toArray());
        assertEquals(2, v.indexOfWithBinarySearch((byte) 7));
        assertEquals(List.of((byte) 2, (byte) 5, (byte) 7, (byte) 9), v.asUnmodifiableList());
        assertEquals(v, v.clone());
        assertEquals(v.hashCode(), new ByteVector(v.toArray()).hashCode());
    }

    @Test
    void shortLongAndFloatVectorsGrowSortAndSearch() {
        ShortVector s = new ShortVector(0);
        LongVector l = new LongVector(1);
        FloatVector f = new FloatVector();
        for (int i = 0; i < 12; i++) {
            s.add((short) (i % 4));
            l.add(i % 4 * 1_000_000_000_000L);
            f.add(i % 4 / 2f);
        }
        s.reverse();
        l.reverse();
        f.reverse();
        assertEquals(3, s.count((short) 2));
        assertEquals(11, l.lastIndexOf(0L));
        assertEquals(0.5f, f.get(2));
        s.sort();
        l.sort();
        f.sort();
        assertEquals(3_000_000_000_000L, l.lastElement());
        assertEquals(0, s.firstElement());
        assertEquals(6, f.indexOf(1f));
        assertEquals(f.clone(), f);
        assertEquals(12, s.asUnmodifiableList().size());
    }

    @Test
    void boundsAndStaleSlotsRules() {
        ByteVector v = new ByteVector(new byte[] {1, 2, 3});
        assertThrows(IndexOutOfBoundsException.class, () -> v.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> v.add(4, (byte) 0));
        assertThrows(IllegalArgumentException.class, () -> new LongVector(-1));
        assertThrows(IllegalArgumentException.class, () -> v.addAll((ByteVector) null));
        assertThrows(NoSuchElementException.class, () -> new FloatVector().lastElement());
        assertThrows(UnsupportedOperationException.class, () -> v.asUnmodifiableList().add((byte) 1));

        v.setSize(1);
        v.setSize(3);
        assertArrayEquals(new byte[] {1, 0, 0}, v.toArray());
        v.clear();
        assertFalse(v.contains((byte) 1));
        assertEquals(new ShortVector(), new ShortVector(new short[0]));
    }
}
