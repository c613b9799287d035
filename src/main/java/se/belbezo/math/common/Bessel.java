package se.belbezo.math.common;

/**
 * Exponentially scaled modified Bessel functions of the first kind.
 */
public class Bessel {

    private static final double EPS = Math.ulp(1.0);

    /** From here on the asymptotic expansion is used; its error is about exp(-2x). */
    private static final double ASYMPTOTIC_MIN = 20;

    private Bessel() {
    }

    /**
     * <code>i0e(x) = exp(-|x|) I0(x)</code>, the modified Bessel function of order 0
     * scaled by exp(-|x|).
     */
    public static double i0e(double x) {
        return scaled(0, Math.abs(x));
    }

    /**
     * <code>i1e(x) = exp(-|x|) I1(x)</code>, the modified Bessel function of order 1
     * scaled by exp(-|x|).
     */
    public static double i1e(double x) {
        double y = scaled(1, Math.abs(x));
        return x < 0 ? -y : y;
    }

    /**
     * exp(-x) I_nu(x) for nu = 0 or 1 and x &gt;= 0.
     */
    private static double scaled(int nu, double x) {
        if (Double.isNaN(x)) {
            return x;
        }
        if (x < ASYMPTOTIC_MIN) {
            // Power series I_nu(x) = (x/2)^nu sum (x^2/4)^k / (k! (k+nu)!), all terms positive
            double q = x * x / 4;
            double term = nu == 0 ? 1 : x / 2;
            double sum = term;
            for (int k = 1; term > sum * EPS; k++) {
                term *= q / (k * (double) (k + nu));
                sum += term;
            }
            return sum * Math.exp(-x);
        }
        // Asymptotic expansion exp(-x) I_nu(x) ~ 1/sqrt(2 pi x) sum (-1)^k a_k / x^k,
        // a_k = (4nu^2-1)(4nu^2-9)...(4nu^2-(2k-1)^2) / (k! 8^k), cut at the smallest term
        double mu = 4.0 * nu * nu;
        double term = 1;
        double sum = 1;
        for (int k = 1; k < 2 * x; k++) {
            double next = -term * (mu - (2 * k - 1) * (2 * k - 1)) / (8 * k * x);
            if (Math.abs(next) >= Math.abs(term)) {
                break;
            }
            term = next;
            sum += term;
            if (Math.abs(term) < EPS * Math.abs(sum)) {
                break;
            }
        }
        return sum / Math.sqrt(2 * Math.PI * x);
    }
}
