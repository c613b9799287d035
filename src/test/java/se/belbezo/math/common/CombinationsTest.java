/*
 * Enumerates the 2-element combinations of four objects through hasMoreElements and nextElement,
 * expecting lexicographic order, and none when k exceeds the element count.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CombinationsTest {

    @Test
    void pairsOfFourInOrder() {
        Combinations c = new Combinations(new Object[]{0, 1, 2, 3}, 2);
        List<Object[]> all = new ArrayList<>();
        while (c.hasMoreElements()) {
            // Each element comes back as an Object array holding one combination.
            all.add((Object[]) c.nextElement());
        }
        assertArrayEquals(new Object[][]{{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}}, all.toArray());
        assertFalse(new Combinations(new Object[]{0, 1}, 3).hasMoreElements());
    }
}
