package se.belbezo.math.common;

/**
 * Gamma function, its logarithm, and the regularised incomplete gamma and
 * beta functions.
 */
public class Gamma {

    private static final double EPS = Math.ulp(1.0);
    private static final double TINY = 1e-300;
    private static final int MAX_ITER = 1000000;
    private static final double LN_SQRT_2PI = 0.5 * Math.log(2 * Math.PI);

    /** Below this the Stirling series is not used directly. */
    private static final double STIRLING_MIN = 10;

    /** B(2k) / (2k (2k-1)), k = 1..8, the coefficients of the Stirling series. */
    private static final double[] STIRLING = {
        1.0 / 12, -1.0 / 360, 1.0 / 1260, -1.0 / 1680,
        1.0 / 1188, -691.0 / 360360, 1.0 / 156, -3617.0 / 122400 };

    private Gamma() {
    }

    /**
     * The gamma function; positive infinity where it overflows (x &gt; 171.63).
     */
    public static double gamma(double x) {
        if (x <= 0 && x == Math.floor(x)) {
            return Double.NaN;
        }
        if (x > 171.63) {
            return Double.POSITIVE_INFINITY;
        }
        if (x < 0) {
            // Reflection: gamma(x) gamma(1-x) = pi / sin(pi x)
            return Math.PI / (Math.sin(Math.PI * x) * gamma(1 - x));
        }
        double p = 1;
        double z = x;
        while (z < STIRLING_MIN) {
            p *= z;
            z += 1;
        }
        // sqrt(2 pi) z^(z-1/2) e^(-z) e^S(z), the power split in two halves against overflow
        double h = Math.pow(z, (z - 0.5) / 2);
        double g = Math.sqrt(2 * Math.PI) * h * (h * Math.exp(-z)) * Math.exp(stirlingCorrection(z));
        return g / p;
    }

    /**
     * The natural logarithm of the absolute value of the gamma function.
     */
    public static double logGamma(double x) {
        if (x <= 0 && x == Math.floor(x)) {
            return Double.POSITIVE_INFINITY;
        }
        if (x < 0) {
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
        }
        double p = 1;
        double z = x;
        while (z < STIRLING_MIN) {
            p *= z;
            z += 1;
        }
        return (z - 0.5) * Math.log(z) - z + LN_SQRT_2PI + stirlingCorrection(z) - Math.log(p);
    }

    /**
     * The regularised lower incomplete gamma function
     * <code>P(a,x) = 1/gamma(a) integral from 0 to x of t^(a-1) exp(-t) dt</code>.
     *
     * @param a the shape, a &gt;= 0
     * @param x the upper limit, x &gt;= 0
     */
    public static double incompleteGamma(double a, double x) {
        if (!(a >= 0 && x >= 0)) {
            return Double.NaN;
        }
        if (a == 0) {
            return 1;
        }
        if (x == 0) {
            return 0;
        }
        if (x == Double.POSITIVE_INFINITY) {
            return 1;
        }
        return x < a + 1 ? lowerSeries(a, x) : 1 - upperFraction(a, x);
    }

    /**
     * The regularised upper incomplete gamma function
     * <code>Q(a,x) = 1 - P(a,x)</code>.
     *
     * @param a the shape, a &gt;= 0
     * @param x the lower limit, x &gt;= 0
     */
    public static double incompleteGammaComplement(double a, double x) {
        if (!(a >= 0 && x >= 0)) {
            return Double.NaN;
        }
        if (a == 0) {
            return 0;
        }
        if (x == 0) {
            return 1;
        }
        if (x == Double.POSITIVE_INFINITY) {
            return 0;
        }
        return x < a + 1 ? 1 - lowerSeries(a, x) : upperFraction(a, x);
    }

    /**
     * The regularised incomplete beta function
     * <code>I_x(a,b) = 1/B(a,b) integral from 0 to x of t^(a-1) (1-t)^(b-1) dt</code>.
     *
     * @param a first shape, a &gt; 0
     * @param b second shape, b &gt; 0
     * @param x the upper limit, 0 &lt;= x &lt;= 1
     */
    public static double incompleteBeta(double a, double b, double x) {
        if (x <= 0) {
            return 0;
        }
        if (x >= 1) {
            return 1;
        }
        // log of x^a (1-x)^b / B(a,b)
        double logFront = a * Math.log(x) + b * Math.log1p(-x)
                - (logGamma(a) + logGamma(b) - logGamma(a + b));
        if (x < (a + 1) / (a + b + 2)) {
            return Math.exp(logFront) * betaFraction(a, b, x) / a;
        }
        // I_x(a,b) = 1 - I_(1-x)(b,a), where the fraction converges quickly
        return 1 - Math.exp(logFront) * betaFraction(b, a, 1 - x) / b;
    }

    /**
     * The sum from k = 1 to 8 of B(2k) / (2k (2k-1) z^(2k-1)), so that
     * <code>logGamma(z) = (z-1/2) log(z) - z + log(2 pi)/2 + stirlingCorrection(z)</code>,
     * to double precision for z &gt;= 10.
     */
    private static double stirlingCorrection(double z) {
        double w = 1 / (z * z);
        double s = 0;
        for (int k = STIRLING.length - 1; k >= 0; k--) {
            s = s * w + STIRLING[k];
        }
        return s / z;
    }

    /**
     * log(x^a exp(-x) / gamma(a+1)), the factor in front of both the series
     * and the continued fraction.
     */
    private static double logFront(double a, double x) {
        if (a < STIRLING_MIN) {
            return a * Math.log(x) - x - logGamma(a + 1);
        }
        // With Stirling's formula for gamma(a+1) the large terms cancel by hand:
        // a log(x/a) - (x-a) - log(2 pi a)/2 - S(a)
        double t = (x - a) / a;
        double logRatio = Math.abs(t) < 0.5 ? Math.log1p(t) : Math.log(x / a);
        return a * logRatio - (x - a) - LN_SQRT_2PI - 0.5 * Math.log(a) - stirlingCorrection(a);
    }

    /**
     * P(a,x) from the series x^a e^-x / gamma(a+1) * sum x^n / ((a+1)...(a+n)),
     * for x &lt; a+1.
     */
    private static double lowerSeries(double a, double x) {
        double term = 1;
        double sum = 1;
        double ap = a;
        for (int n = 1; n < MAX_ITER && term > sum * EPS; n++) {
            ap += 1;
            term *= x / ap;
            sum += term;
        }
        return Math.exp(logFront(a, x)) * sum;
    }

    /**
     * Q(a,x) from the continued fraction
     * x^a e^-x / gamma(a) * 1/(x+1-a- 1(1-a)/(x+3-a- 2(2-a)/(x+5-a- ...))),
     * for x &gt;= a+1, evaluated with the modified Lentz method.
     */
    private static double upperFraction(double a, double x) {
        double b = x + 1 - a;
        double c = 1 / TINY;
        double d = 1 / b;
        double f = d;
        for (int n = 1; n < MAX_ITER; n++) {
            double an = -n * (n - a);
            b += 2;
            d = an * d + b;
            if (Math.abs(d) < TINY) {
                d = TINY;
            }
            c = b + an / c;
            if (Math.abs(c) < TINY) {
                c = TINY;
            }
            d = 1 / d;
            double ratio = c * d;
            f *= ratio;
            if (Math.abs(ratio - 1) < EPS) {
                break;
            }
        }
        return Math.exp(logFront(a, x)) * a * f;
    }

    /**
     * The continued fraction 1/(1+ d1/(1+ d2/(1+ ...))) of the incomplete beta
     * function, with d(2m+1) = -(a+m)(a+b+m)x / ((a+2m)(a+2m+1)) and
     * d(2m) = m(b-m)x / ((a+2m-1)(a+2m)), by the modified Lentz method.
     * It converges quickly for x &lt; (a+1)/(a+b+2).
     */
    private static double betaFraction(double a, double b, double x) {
        // Lentz method on 1 + d1/(1 + d2/(1 + ...)), whose inverse is the fraction
        double c = 1;
        double d = 0;
        double f = 1;
        for (int n = 1; n < MAX_ITER; n++) {
            int m = n / 2;
            double dn = (n % 2 == 0 ? m * (b - m) : -(a + m) * (a + b + m)) * x / ((a + n - 1) * (a + n));
            d = 1 + dn * d;
            if (Math.abs(d) < TINY) {
                d = TINY;
            }
            d = 1 / d;
            c = 1 + dn / c;
            if (Math.abs(c) < TINY) {
                c = TINY;
            }
            double ratio = c * d;
            f *= ratio;
            if (Math.abs(ratio - 1) < EPS) {
                break;
            }
        }
        return 1 / f;
    }
}
