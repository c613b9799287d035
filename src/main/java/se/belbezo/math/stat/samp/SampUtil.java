package se.belbezo.math.stat.samp;

import java.util.Random;

import Jama.Matrix;

/**
 * Sampling utilities: uniform random numbers from one shared seeded generator, Latin hypercube samples, LPTAU (Sobol)
 * samples, random permutations, and the transformations applied to uniform samples before a distribution's inverse
 * cumulative function.
 */
public class SampUtil {

    /**
     * The importance sampling functions that can be applied to a uniform sample.
     */
    public enum IMPORTANCE_SAMPLING_TYPE {
        NONE
    }

    private static Random random = new Random();

    /**
     * Seeds the shared random generator.
     *
     * @param seed - the seed, or null for a seed taken from the clock.
     */
    public static void setSeed(Long seed) {
        random.setSeed(seed == null ? System.nanoTime() : seed.longValue());
    }

    /**
     * Returns a uniform random number in the open interval (0,1).
     */
    public static double rand() {
        return ((random.nextLong() >>> 11) + 0.5) * 0x1.0p-53;
    }

    /**
     * Returns n uniform random numbers in (0,1).
     *
     * @param n - the sample size.
     */
    public static double[] rand(int n) {
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            r[i] = rand();
        }
        return r;
    }

    /**
     * Returns a uniform random sample in (0,1) of n points in dim dimensions, as dim rows of n values.
     *
     * @param n - the sample size.
     * @param dim - the number of dimensions.
     */
    public static double[][] rand(int n, int dim) {
        double[][] r = new double[dim][];
        for (int i = 0; i < dim; i++) {
            r[i] = rand(n);
        }
        return r;
    }

    /**
     * Returns a Latin hypercube sample of n values in (0,1): one value in each of the n equal strata, in random order.
     *
     * @param n - the sample size.
     */
    public static double[] lhsrand(int n) {
        double[] perm = randperm(n);
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            r[i] = (perm[i] - 1.0 + rand()) / n;
        }
        return r;
    }

    /**
     * Returns a Latin hypercube sample of n points in dim dimensions, as dim rows of n values; each row has one value
     * in each of the n equal strata of (0,1).
     *
     * @param n - the sample size.
     * @param dim - the number of dimensions.
     */
    public static double[][] lhsrand(int n, int dim) {
        double[][] r = new double[dim][];
        for (int i = 0; i < dim; i++) {
            r[i] = lhsrand(n);
        }
        return r;
    }

    /**
     * Returns the first n points of the dim-dimensional LPTAU (Sobol) sequence, as dim rows of n values.
     *
     * @param n - the sample size.
     * @param dim - the number of dimensions.
     */
    public static double[][] lptaurand(int n, int dim) {
        return SobolSet.rand(n, dim);
    }

    /**
     * Returns n points of the dim-dimensional LPTAU (Sobol) sequence, as dim rows of n values.
     *
     * @param n - the sample size.
     * @param dim - the number of dimensions.
     * @param skip - the number of initial points of the sequence left out.
     * @param leap - the number of points left out between two points taken.
     */
    public static double[][] lptaurand(int n, int dim, long skip, int leap) {
        return SobolSet.rand(n, dim, skip, leap);
    }

    /**
     * Returns n points of the dim-dimensional LPTAU (Sobol) sequence, as dim rows of n values, optionally scrambled.
     *
     * @param n - the sample size.
     * @param dim - the number of dimensions.
     * @param skip - the number of initial points of the sequence left out.
     * @param leap - the number of points left out between two points taken.
     * @param scramble - whether the points are randomly scrambled.
     */
    public static double[][] lptaurand(int n, int dim, long skip, int leap, boolean scramble) {
        return SobolSet.rand(n, dim, skip, leap, scramble);
    }

    /**
     * Returns a random permutation of the integers 1..n.
     *
     * @param n - the number of integers.
     */
    public static double[] randperm(int n) {
        double[] p = new double[n];
        for (int i = 0; i < n; i++) {
            p[i] = i + 1;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            double tmp = p[i];
            p[i] = p[j];
            p[j] = tmp;
        }
        return p;
    }

    /**
     * Returns true if the matrix is symmetric and positive definite.
     *
     * @param a - a square matrix.
     */
    public static boolean isPosDef(double[][] a) {
        return new Matrix(a).chol().isSPD();
    }

    /**
     * Maps a uniform value in [0,1] onto [cdfMin, cdfMax], the probabilities of the truncation points.
     *
     * @param u - the uniform value.
     * @param cdfMin - the cumulative probability at the lower truncation point.
     * @param cdfMax - the cumulative probability at the upper truncation point.
     */
    public static double transformSampleForCutoff(double u, double cdfMin, double cdfMax) {
        return cdfMin + u * (cdfMax - cdfMin);
    }

    /**
     * Maps uniform values in [0,1] onto [cdfMin, cdfMax], the probabilities of the truncation points.
     *
     * @param u - the uniform values.
     * @param cdfMin - the cumulative probability at the lower truncation point.
     * @param cdfMax - the cumulative probability at the upper truncation point.
     */
    public static double[] transformSampleForCutoff(double[] u, double cdfMin, double cdfMax) {
        double[] r = new double[u.length];
        for (int i = 0; i < u.length; i++) {
            r[i] = transformSampleForCutoff(u[i], cdfMin, cdfMax);
        }
        return r;
    }

    /**
     * Applies the importance sampling function to a uniform value; NONE returns it unchanged.
     *
     * @param u - the uniform value.
     * @param type - the importance sampling function.
     * @param a - the parameter of the importance sampling function.
     */
    public static double importance_sampling(double u, IMPORTANCE_SAMPLING_TYPE type, double a) {
        return u;
    }

    /**
     * Applies the importance sampling function to uniform values; NONE returns them unchanged.
     *
     * @param u - the uniform values.
     * @param type - the importance sampling function.
     * @param a - the parameter of the importance sampling function.
     */
    public static double[] importance_sampling(double[] u, IMPORTANCE_SAMPLING_TYPE type, double a) {
        return u;
    }
}
