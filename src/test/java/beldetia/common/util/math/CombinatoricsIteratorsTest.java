package beldetia.common.util.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class CombinatoricsIteratorsTest {

    private static List<String> combinations(int n, int k) {
        List<String> all = new ArrayList<>();
        for (CombinationIterator it = new CombinationIterator(n, k); it.hasNext();) {
            all.add(Arrays.toString(it.next()));
        }
        return all;
    }

    @Test
    void combinationsInLexicographicOrder() {
        List<String> c = combinations(5, 3);
        assertEquals(10, c.size());
        assertEquals("[0, 1, 2]", c.get(0));
        assertEquals("[1, 2, 3]", c.get(6));
        assertEquals("[2, 3, 4]", c.get(9));
        assertEquals(List.of("[]"), combinations(3, 0));
        assertThrows(IllegalArgumentException.class, () -> new CombinationIterator(2, 3));
        assertThrows(IllegalArgumentException.class, () -> new CombinationIterator(2, -1));
        CombinationIterator one = new CombinationIterator(1, 1);
        one.next();
        assertThrows(NoSuchElementException.class, one::next);
    }

    @Test
    void permutationsInLexicographicOrderAndReset() {
        PermutationIterator it = new PermutationIterator(3);
        int[][] expected = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] p : expected) {
            assertArrayEquals(p, it.next());
        }
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        it.reset();
        assertArrayEquals(expected[0], it.next());

        int count = 0;
        for (PermutationIterator four = new PermutationIterator(4); four.hasNext(); four.next()) {
            count++;
        }
        assertEquals(24, count);
    }
}
