package se.belbezo.math.stat.samp;

import se.belbezo.math.common.Gamma;

/**
 * Special functions used by the distributions: the gamma function and its logarithm, the digamma function, the beta
 * function, the regularised incomplete gamma and beta functions, the error functions and the inverse of the standard
 * normal cumulative distribution.
 */
public class DistUtil {

    /* Coefficients of P. J. Acklam's rational approximation of the standard normal quantile */
    private static final double[] ACK_A = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
            1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };

    private static final double[] ACK_B = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
            6.680131188771972e+01, -1.328068155288572e+01 };

    private static final double[] ACK_C = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
            -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };

    private static final double[] ACK_D = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
            3.754408661907416e+00 };

    /**
     * Returns the gamma function of x.
     *
     * @param x - the argument.
     */
    public static double gamma_cody(double x) {
        return Gamma.gamma(x);
    }

    /**
     * Returns the natural logarithm of the absolute value of the gamma function of x.
     *
     * @param x - the argument.
     */
    public static double lgammafn(double x) {
        return Gamma.logGamma(x);
    }

    /**
     * Returns the digamma function (the derivative of the logarithm of the gamma function) of x.
     *
     * @param x - the argument.
     */
    public static double digamma(double x) {
        if (Double.isNaN(x) || (x <= 0.0 && x == Math.floor(x))) {
            return Double.NaN;
        }
        if (x < 0.0) {
            return digamma(1.0 - x) - Math.PI / Math.tan(Math.PI * x);
        }
        double res = 0.0;
        while (x < 10.0) {
            res -= 1.0 / x;
            x += 1.0;
        }
        // Asymptotic series with Bernoulli numbers B2k/(2k)
        double r = 1.0 / (x * x);
        double tail = r * (1.0 / 12 - r * (1.0 / 120 - r * (1.0 / 252 - r * (1.0 / 240 - r * (1.0 / 132
                - r * (691.0 / 32760 - r / 12))))));
        return res + Math.log(x) - 0.5 / x - tail;
    }

    /**
     * Returns the beta function B(a,b) = gamma(a) gamma(b) / gamma(a+b).
     *
     * @param a - the first argument.
     * @param b - the second argument.
     */
    public static double beta(double a, double b) {
        if (a + b < 170.0) {
            return gamma_cody(a) * gamma_cody(b) / gamma_cody(a + b);
        }
        return Math.exp(lgammafn(a) + lgammafn(b) - lgammafn(a + b));
    }

    /**
     * Returns the regularised incomplete beta function I_x(a,b).
     *
     * @param x - the upper integration limit, in [0,1].
     * @param a - the first shape parameter.
     * @param b - the second shape parameter.
     */
    public static double betainc(double x, double a, double b) {
        return Gamma.incompleteBeta(a, b, x);
    }

    /**
     * Returns the regularised lower incomplete gamma function P(a, x/b), i.e. the cumulative probability of a gamma
     * distribution with shape a and scale b.
     *
     * @param x - the upper integration limit.
     * @param a - the shape parameter.
     * @param b - the scale by which x is divided.
     */
    public static double gammainc(double x, double a, double b) {
        return Gamma.incompleteGamma(a, x / b);
    }

    /**
     * Returns the error function of x.
     *
     * @param x - the argument.
     */
    public static double erf(double x) {
        return Math.signum(x) * Gamma.incompleteGamma(0.5, x * x);
    }

    /**
     * Returns the complementary error function of x, 1 - erf(x), accurate for large x.
     *
     * @param x - the argument.
     */
    public static double erfc(double x) {
        return x < 0.0 ? 1.0 + Gamma.incompleteGamma(0.5, x * x) : Gamma.incompleteGammaComplement(0.5, x * x);
    }

    /**
     * Returns the inverse of the complementary error function of y, for y in [0,2].
     *
     * @param y - the argument.
     */
    public static double erfcinv(double y) {
        return -getInvCDF(y / 2.0, true) / Math.sqrt(2.0);
    }

    /**
     * Returns the inverse of the standard normal cumulative distribution at p, computed with P. J. Acklam's rational
     * approximation (relative error below 1.2e-9).
     *
     * @param p - the probability.
     * @param highPrecision - if true, the approximation is refined by one Halley step to near double precision.
     */
    public static double getInvCDF(double p, boolean highPrecision) {
        if (Double.isNaN(p) || p < 0.0 || p > 1.0) {
            return Double.NaN;
        }
        if (p == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (p == 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        if (p > 0.5) {
            // 1-p is exact here; the lower tail keeps the refinement accurate
            return -getInvCDF(1.0 - p, highPrecision);
        }
        double z;
        if (p < 0.02425) {
            double q = Math.sqrt(-2.0 * Math.log(p));
            z = (((((ACK_C[0] * q + ACK_C[1]) * q + ACK_C[2]) * q + ACK_C[3]) * q + ACK_C[4]) * q + ACK_C[5])
                    / ((((ACK_D[0] * q + ACK_D[1]) * q + ACK_D[2]) * q + ACK_D[3]) * q + 1.0);
        } else {
            double q = p - 0.5;
            double r = q * q;
            z = (((((ACK_A[0] * r + ACK_A[1]) * r + ACK_A[2]) * r + ACK_A[3]) * r + ACK_A[4]) * r + ACK_A[5]) * q
                    / (((((ACK_B[0] * r + ACK_B[1]) * r + ACK_B[2]) * r + ACK_B[3]) * r + ACK_B[4]) * r + 1.0);
        }
        if (highPrecision) {
            double e = 0.5 * erfc(-z / Math.sqrt(2.0)) - p;
            double u = e * Math.sqrt(2.0 * Math.PI) * Math.exp(0.5 * z * z);
            z = z - u / (1.0 + 0.5 * z * u);
        }
        return z;
    }
}
