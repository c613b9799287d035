/*
 * Checks the scaled modified Bessel functions i0e and i1e against reference values at small and
 * very large arguments, then their symmetry.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BesselTest {

    @Test
    void scaledBesselBySeriesAndByAsymptoticExpansion() {
        assertEquals(0.46575960759364044, Bessel.i0e(1), 1e-15);
        assertEquals(0.20791041534970845, Bessel.i1e(1), 1e-15);
        assertEquals(0.12783333716342861, Bessel.i0e(10), 1e-15);
        assertEquals(0.080196773547436708, Bessel.i0e(25), 1e-15);
        assertEquals(0.078576113319292772, Bessel.i1e(25), 1e-15);
        assertEquals(0.015070519444716847, Bessel.i1e(700), 1e-16);
        // i0e is even and i1e is odd, so negating the argument must keep or flip the sign exactly.
        assertEquals(Bessel.i0e(3), Bessel.i0e(-3));
        assertEquals(-Bessel.i1e(3), Bessel.i1e(-3));
    }
}
