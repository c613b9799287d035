/*
 * Models the hypergeometric distribution over draws without replacement. Its integer parameters M,
 * K and n are kept in the base class's parameter array in that order and read back through
 * getDouble. pdf evaluates the probability mass from log-gamma binomial coefficients. cdf and inv
 * both build on pdf by summing mass upward from the support's lower end given by min(). The moment
 * methods use closed forms, while mle and mom check the data and hand the fitting to the shared
 * MLE and MoM fitters; isValidPars and the nested metadata's test both enforce n ≤ M and K ≤ M on
 * top of the base checks.
 */
package se.belbezo.math.stat.samp.dist;

import java.util.Arrays;

import se.belbezo.math.common.BoundaryConditions;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.fit.MLE;
import se.belbezo.math.fit.MoM;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.AbstractDiscreteDistribution;
import se.belbezo.math.stat.samp.DistUtil;

public class Hyge extends AbstractDiscreteDistribution {


    /**
     * Positions of M, K and n in the parameter array, the same order the constructors pass them
     * in.
     */
    private static final int PARAM_M = 0;
    private static final int PARAM_K = 1;
    private static final int PARAM_N = 2;
    /**
     * Defaults shown by the metadata; mom also starts its search from these same three values.
     */
    private static final int DEFAULT_M = 100;
    private static final int DEFAULT_K = 50;
    private static final int DEFAULT_N = 20;
    private static final FunctionDistributionMetadata metadata = new HygeMetadata();

    public Hyge(int M, int K, int n) {
        super(new Object[]{M, K, n});
    }

    public Hyge() {
    }

    /**
     * Each entry is truncated by the int cast, so 20.9 becomes 20; par must hold at least three
     * values.
     */
    public Hyge(double[] par) {
        this((int) par[0], (int) par[1], (int) par[2]);
    }

    public FunctionDistributionMetadata getMetadata() {
        return metadata;
    }

    /**
     * Works in logs so large factorials do not overflow: log C(K,x) + log C(M−K,n−x) − log C(M,n),
     * then exp. Example M=10, K=4, n=3, x=1 gives 4·15/120 = 0.5.
     */
    public double[] pdf(double[] x) {
        double m = getDouble(0);
        double k = getDouble(1);
        double n = getDouble(2);
        double[] y = new double[x.length];
        double kx, mknx;
        // log C(M,n) does not depend on x, so it is computed once outside the loop.
        double mn = DistUtil.lgammafn(m + 1.0) - DistUtil.lgammafn(n + 1.0) - DistUtil.lgammafn(m - n + 1.0);
        
        for (int i = 0; i < y.length; i++) {
            // Mass is nonzero only for whole x with 0 ≤ x ≤ min(n,K) and n−x ≤ M−K; the last test
            // keeps the third log-gamma argument positive. Anything else, including fractional x,
            // gets 0.
            if (x[i] >= 0 && x[i] <= n && x[i] <= k && x[i] == Math.round(x[i])
                    && m - k - n + x[i] + 1 > 0) {
                kx = DistUtil.lgammafn(k + 1.0) - DistUtil.lgammafn(x[i] + 1.0)
                        - DistUtil.lgammafn(k - x[i] + 1.0);
                mknx = DistUtil.lgammafn(m - k + 1.0) - DistUtil.lgammafn(n - x[i] + 1.0)
                        - DistUtil.lgammafn(m - k - (n - x[i]) + 1.0);
                y[i] = Math.exp(kx + mknx - mn);
            } else {
                y[i] = 0;
            }
        }
        return y;
    }

    /**
     * Non-integer points are floored first, so cdf(2.7) equals cdf(2).
     */
    public double[] cdf(double[] x) {
        double k = getDouble(1);
        double n = getDouble(2);
        double[] p = new double[x.length];
        double[] xx = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            xx[i] = Math.floor(x[i]);
        }
        // Number of extra support points to tabulate: the largest floored query clamped into [0,
        // min(n,K)], so the table never runs past the support's top.
        int val = (int) Math.max(Math.min(Math.min(Descriptive.max(xx), n), k), 0);
        // Table of support points starting at min(); with M=10, K=4, n=3, min() is 0 and a query
        // up to 3 builds {0,1,2,3}.
        double[] i = new double[val + 1];
        for (int j = 0; j < i.length; j++) {
            i[j] = j + min();
        }
        double[] tmp = pdf(i);
        // Running sum turns the mass table into cumulative probabilities in place.
        for (int j = 1; j < tmp.length; j++) {
            tmp[j] += tmp[j - 1];
        }
        for (int j = 0; j < x.length; j++) {
            // Points below the support get 0 and points above the top are clamped to max(). The
            // result is capped at 1 so rounding in the sum cannot exceed it.
            p[j] = xx[j] < min() ? 0 : Math.min(tmp[(int) (Math.min(xx[j], max()) - min())], 1);
        }
        return p;
    }

    /**
     * Sequential search: one shared cursor count walks up the support from min(), with cumdist
     * holding the CDF at count. Each pass moves every unfinished entry up by one, so all
     * still-moving entries stay at count+1. An entry stops at the first value whose CDF reaches p,
     * or at max(). Example M=10, K=4, n=3, p=0.6: CDF(0)=0.167 < 0.6 moves it to 1, and
     * CDF(1)=0.667 stops it there.
     */
    public double[] inv(double[] p) {
        double[] r = new double[p.length];
        Arrays.fill(r, min());
        int count = (int) min();
        double cumdist = pdf(count);
        boolean finished;
        do {
            finished = true;
            for (int i = 0; i < r.length; i++) {
                if (p[i] < 1 && p[i] > 0) {
                    if (cumdist < p[i] && count < max()) {
                        r[i] += 1;
                        finished = false;
                    }
                } else {
                    // Endpoints map straight to the support ends; any p outside [0,1], or NaN,
                    // falls through to NaN.
                    if (p[i] == 0) {
                        r[i] = min();
                    } else if (p[i] == 1) {
                        r[i] = max();
                    } else {
                        r[i] = Double.NaN;
                    }
                }
            }
            count++;
            cumdist += pdf(count);
        } while (!finished);
        return r;
    }

    /**
     * Lower support end: once the M−K other items run out, the remaining draws must hit K-items,
     * e.g. M=10, K=8, n=5 gives 3.
     */
    public double min() {
        double m = getDouble(0);
        double k = getDouble(1);
        double n = getDouble(2);
        return Math.max(0, n + k - m);
    }

    public double max() {
        double k = getDouble(1);
        double n = getDouble(2);
        return Math.min(k, n);
    }

    /**
     * Example M=10, K=4, n=3: floor(4·5/12) = floor(1.67) = 1.
     */
    public double mode() {
        double m = getDouble(0);
        double k = getDouble(1);
        double n = getDouble(2);
        return Math.floor((n + 1) * (k + 1) / (m + 2));
    }

    public double mean() {
        double m = getDouble(0);
        double k = getDouble(1);
        double n = getDouble(2);
        return n * k / m;
    }

    public double var() {
        double m = getDouble(0);
        double k = getDouble(1);
        double n = getDouble(2);
        // Binomial variance n·p·(1−p) times the finite population correction (M−n)/(M−1), with p =
        // K/M.
        return n * (k / m) * (1 - k / m) * (m - n) / (m - 1);
    }

    /**
     * Locals are renamed here: N is M, m is K, and n is the draw count.
     */
    public double skew() {
        double N = getDouble(0);
        double m = getDouble(1);
        double n = getDouble(2);
        return (N - 2 * m) * Math.pow((N - 1), 0.5) * (N - 2 * n) / (Math.pow(n * m * (N - m) * (N - n), 0.5) * (N - 2));
    }

    public double kurt() {
        double N = getDouble(0);
        double m = getDouble(1);
        double n = getDouble(2);
        // Returns the full kurtosis, the excess formula plus 3, with the same renaming as skew.
        return N * N * (N - 1) / (n * (N - 2) * (N - 3) * (N - n))
                * ((N * (N + 1) - 6 * N * (N - n)) / (m * (N - m))
                + 3 * n * (N - n) * (N + 6) / (N * N) - 6)
                + 3;
    }
    
     /**
      * Starts the fitter at population 2·max−min and K = n = max of the data, with all lower
      * bounds 0. A fitter failure is rethrown with the hypergeometric label and the same message.
      */
     public double[] mle(double[] x) throws SolverException {
         if(!isdiscrete(x)) {
             throw new SolverException("Hypergeometric",
                    "Maximum Likelihood",
                    "Only integer data can be fitted.");
         }
        if (Descriptive.min(x) >= 0) {
            double max = Descriptive.max(x);
            double min = Descriptive.min(x);
            double[] lb = new double[]{0,0,0};
            try {
                return MLE.fit(this, x,
                    new double[]{max*2-min,max,max},lb);
            } catch (SolverException e){
               throw  new SolverException("Hypergeometric",
                    "Maximum Likelihood",
                    e.getMessage());
            }
        } else {
            throw new SolverException("Hypergeometric",
                    "Maximum Likelihood",
                    "Negative data cannot be fitted.");
        }
    }

    public double[] mom(double[] x) throws SolverException {
        if(!isdiscrete(x)) {
             throw new SolverException("Hypergeometric",
                    "Method of Moments",
                    "Only integer data can be fitted.");
         }
        if (Descriptive.min(x) >= 0) {
            // Starting pars
            double[] lb = new double[]{0,0,0};
            return MoM.fit(this, x,
                new double[]{100,50,20},lb);
        } else {
            throw new SolverException("Hypergeometric",
                    "Method of Moments",
                    "Negative data cannot be fitted.");
        }
    }
    
    /**
     * Rejects n > M or K > M before the base class's own checks; indices follow the M, K, n order.
     */
    public boolean isValidPars(double[] x) {
        if(x[2] > x[0]) {
            return false;
        }
        if(x[1] > x[0]) {
            return false;
        }
        return super.isValidPars(x);
    }
    


    /**
     * Describes the distribution for lookup by key "hyge" or its alias, with each parameter
     * bounded by 0<x. M and K also accept lowercase keys.
     */
    public static class HygeMetadata extends FunctionDistributionMetadata {

        public static final String KEY = "hyge";

        public HygeMetadata() {
            super(KEY,
                    new String[]{"hypergeometric"},
                    "Hypergeometric",
                    "Specifies an Hypergeometric distribution with size of the population M, number of items with the desired characteristic in the population K and number of samples drawn n.",
                    new FunctionParameterMetadata("M",
                    "Population size",
                    new Integer(DEFAULT_M),
                    "Size of the population",
                    new BoundaryConditions("0<x"),
                    new Integer[]{}).altKeys("m"),
                    new FunctionParameterMetadata("K",
                    "Number of items",
                    new Integer(DEFAULT_K),
                    "Number of items with the desired characteristic in the population",
                    new BoundaryConditions("0<x"),
                    new Integer[]{}).altKeys("k"),
                    new FunctionParameterMetadata("n",
                    "Number of samples",
                    new Integer(DEFAULT_N),
                    "Number of samples drawn",
                    new BoundaryConditions("0<x"),
                    new Integer[]{}));
            setInformation("<p>In probability theory and statistics, the hypergeometric distribution is a discrete probability distribution that describes the number of successes in a sequence of n draws from a finite population without replacement.</p>"
                    + "<p>There is a shipment of <b>M</b> objects in which <b>K</b> are defective. The hypergeometric distribution describes the probability that in a sample of <b>n</b> distinctive objects drawn from the shipment exactly <b>x</b> objects are defective.</p>"
                    + "<p>In general, if a random variable X follows the hypergeometric distribution with parameters M, K and n, then the probability of getting exactly x successes is given by</p>"
                    + "<p><tt>f(x,M,K,n) = over(K,x)*over(M-k,n-x)/over(M,n)<br>where&nbsp;&nbsp;over(n,k) = n!/(k!*(n-k)!)</tt></p>"
                    + "<p>The formula can be understood as follows: There are over(M,n) possible samples (without replacement). There are over(K,x) ways to obtain x defective objects and there are over(M-k,n-x) ways to fill out the rest of the sample with non-defective objects."
                    + "</p><p>The fact that the sum of the probabilities, as x runs through the range of possible values, is equal to 1, is essentially "
                    + "Vandermonde's identity from combinatorics.</p>"
                    + "<p>support [max(0,K+n-M) &lt;= x &lt;= min(K,n)]</p><br>");
        }

        /**
         * Runs the base checks first, then rejects n > M before K > M, so only the first failing
         * rule is reported. Values are read as Integer.
         */
        public void test(Object... parameterValues) throws IllegalArgumentException {
            super.test(parameterValues);
            if (((Integer) parameterValues[2]).intValue() > ((Integer) parameterValues[0]).intValue()) {
                throw new IllegalArgumentException("Parameter n must be less or equal to M");
            } else if (((Integer) parameterValues[1]).intValue() > ((Integer) parameterValues[0]).intValue()) {
                throw new IllegalArgumentException("Parameter K must be less or equal to M");
            }
        }
    }
}
