/*
 * Checks factorials, their logarithm and binomial coefficients for integer and real n, with zero
 * expected whenever k exceeds n.
 */
package se.belbezo.math.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArithmeticTest {

    @Test
    void factorialsAndBinomialCoefficients() {
        assertEquals(3628800, Arithmetic.factorial(10));
        // 171! is larger than the largest finite double, so the result is expected to overflow to
        // infinity rather than throw.
        assertEquals(Double.POSITIVE_INFINITY, Arithmetic.factorial(171));
        assertEquals(Math.log(3628800), Arithmetic.logFactorial(10), 1e-14);
        assertEquals(252, Arithmetic.binomial(10, 5));
        assertEquals(0, Arithmetic.binomial(4, 5));
        // real n: 2.5 * 1.5 / 2
        assertEquals(1.875, Arithmetic.binomial(2.5, 2));
        assertEquals(10, Arithmetic.nChooseK(5, 2));
        assertEquals(1, Arithmetic.nChooseK(5, 5));
        assertEquals(0, Arithmetic.nChooseK(3, 4));
    }
}
