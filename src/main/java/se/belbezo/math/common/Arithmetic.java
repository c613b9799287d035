package se.belbezo.math.common;

/**
 * Factorials and binomial coefficients.
 */
public class Arithmetic {

    /** 170! is the largest factorial below Double.MAX_VALUE. */
    private static final int MAX_FACTORIAL = 170;

    private Arithmetic() {
    }

    /**
     * The factorial n! = 1 * 2 * ... * n, positive infinity for n &gt; 170.
     *
     * @param n a non-negative integer
     */
    public static double factorial(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("n must be non-negative: " + n);
        }
        if (n > MAX_FACTORIAL) {
            return Double.POSITIVE_INFINITY;
        }
        double f = 1;
        for (int i = 2; i <= n; i++) {
            f *= i;
        }
        return f;
    }

    /**
     * The natural logarithm of n!.
     *
     * @param n a non-negative integer
     */
    public static double logFactorial(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("n must be non-negative: " + n);
        }
        return n <= MAX_FACTORIAL ? Math.log(factorial(n)) : Gamma.logGamma(n + 1.0);
    }

    /**
     * The binomial coefficient "n over k" = (n * n-1 * ... * n-k+1) / (1 * 2 * ... * k),
     * for any real n; 0 for k &lt; 0.
     */
    public static double binomial(double n, long k) {
        if (k < 0) {
            return 0;
        }
        if (n == Math.floor(n) && n >= 0) {
            if (k > n) {
                return 0;
            }
            // n over k equals n over n-k
            k = Math.min(k, (long) n - k);
        }
        // After step i the product is (n-k+i over i), an integer for integer n
        double b = 1;
        for (long i = 1; i <= k; i++) {
            b = b * (n - k + i) / i;
        }
        return b;
    }

    /**
     * The number of ways to choose k of n things.
     *
     * @throws ArithmeticException if the result does not fit in an int
     */
    public static int nChooseK(int n, int k) {
        if (k < 0 || k > n) {
            return 0;
        }
        k = Math.min(k, n - k);
        long c = 1;
        for (int i = 1; i <= k; i++) {
            c = Math.multiplyExact(c, n - k + i) / i;
        }
        return Math.toIntExact(c);
    }
}
