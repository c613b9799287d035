package se.belbezo.math.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the k-combinations of an array in lexicographic order of
 * positions: for {a, b, c} and k = 2 the elements are {a, b}, {a, c}, {b, c}.
 * Each element is a new array.
 */
public class Combinations implements Enumeration<Object[]> {

    private final Object[] elements;

    /** Positions in elements of the next combination, increasing. */
    private final int[] positions;

    private boolean more;

    /**
     * @param elements the elements to choose from
     * @param k the number of elements in each combination
     */
    public Combinations(Object[] elements, int k) {
        this.elements = elements;
        this.positions = new int[k];
        for (int i = 0; i < k; i++) {
            positions[i] = i;
        }
        this.more = k <= elements.length;
    }

    @Override
    public boolean hasMoreElements() {
        return more;
    }

    @Override
    public Object[] nextElement() {
        if (!more) {
            throw new NoSuchElementException();
        }
        int k = positions.length;
        Object[] combination = new Object[k];
        for (int i = 0; i < k; i++) {
            combination[i] = elements[positions[i]];
        }
        // Advance the rightmost position that can still move, and reset those after it
        int n = elements.length;
        int i = k - 1;
        while (i >= 0 && positions[i] == n - k + i) {
            i--;
        }
        if (i < 0) {
            more = false;
        } else {
            positions[i]++;
            for (int j = i + 1; j < k; j++) {
                positions[j] = positions[j - 1] + 1;
            }
        }
        return combination;
    }
}
