/*
 * Produces Sobol quasi-random points through the native sobol library, which the static
 * initializer loads. The full rand overload checks the dimension, has i8Sobol fill a flat buffer
 * that holds one point after another, and may scramble that buffer. It then transposes the buffer
 * into a dim by num array with one row per dimension. The shorter overloads fill in leap 0, skip 0
 * and no scrambling.
 */
package se.belbezo.math.stat.samp;

import se.belbezo.math.stat.Rank;

/**
 * Class that implements Sobol sequences of quasi random numbers. The Sobol sequences are retrieved via JNI from a
 * native library.
 */
public class SobolSet {

    private final static int dim_max = 1111;

    static {
        // If the library cannot be found, loading fails with UnsatisfiedLinkError and the class
        // cannot be initialized.
        System.loadLibrary("sobol");
    }

    private static native void i8Sobol(int dim_num, int seed, long skip, int leap, double[] quasi);

    private static native void i8Sobol(int dim_num, long[] seed, double[] quasi);

    private static native void i4Sobol(int dim_num, int seed, int skip, int leap, float[] quasi);

    private static native void i4Sobol(int dim_num, int[] seed, float[] quasi);

    public static double[][] rand(int num, int dim, long skip, int leap,
            boolean scramble) {
        // A dimension outside 2 to 1111 is reported on standard output and null is returned, so
        // callers must check the result before indexing it.
        if (dim < 2 || dim_max < dim) {
            System.out.println("SobolSet - Fatal error!");
            System.out
                    .println("  The spatial dimension DIM_NUM should satisfy:");
            System.out.println("    2 <= DIM <= 1111");
            System.out
                    .println("  But this input value is DIM_NUM = " + dim);
            return null;
        }

        double[] tmp;

        double[][] x = new double[dim][num];

        if (scramble) {
            // Scrambling needs a power-of-two number of points
            int ntmp = (int) Math.pow(2, Math.ceil(Math.log(num)
                    / Math.log(2)));

            // For num 5, log2 of 5 is about 2.32, its ceiling is 3 and ntmp is 8. For num 1, ntmp
            // is 1. Points past num are scrambled but never copied out.
            tmp = new double[dim * ntmp];

            i8Sobol(dim, ntmp, skip, leap, tmp);

            tmp = SobolSet.scramble(tmp, dim);
        } else {
            tmp = new double[dim * num];

            i8Sobol(dim, num, skip, leap, tmp);
        }

        for (int i = 0; i < num; i++) {
            for (int j = 0; j < dim; j++) {
                // Point i, dimension j sits at tmp[dim * i + j], and this line moves it into
                // x[j][i].
                x[j][i] = tmp[dim * i + j];
            }
        }

        return x;
    }

    public static double[][] rand(int num, int dim, long skip, int leap) {
        return SobolSet.rand(num, dim, skip, leap, false);
    }

    public static double[][] rand(int num, int dim, long skip) {
        return SobolSet.rand(num, dim, skip, 0);
    }

    public static double[][] rand(int num, int dim) {
        return SobolSet.rand(num, dim, 0L);
    }

    private static double[] scramble(double[] xx, int dim) {
        double[] xxout = null;

        if (xx.length == dim) {
            xxout = xx.clone();
        } else {
            int n = xx.length / dim;
            xxout = new double[dim * n];

            int nr2 = n / 2;

            double[] xx1 = new double[dim * nr2];
            double[] xx2 = new double[dim * nr2];

            Double[] tmp = new Double[n];
            Double[][] ind = new Double[dim][n];

            for (int i = 0; i < dim; i++) {
                for (int j = 0; j < n; j++) {
                    tmp[j] = xx[j * dim + i];
                }

                se.belbezo.math.stat.Rank.indexx(tmp, ind[i]);

                for (int j = 0; j < n; j++) {
                    // An index from Rank.indexx below nr2 sends the value to the lower buffer, and
                    // any other index sends it to the upper buffer at index minus nr2. The split
                    // is even because the power-of-two count halves exactly down to a single
                    // point.
                    if (ind[i][j] < nr2) {
                        xx1[ind[i][j].intValue() * dim + i] = xx[j * dim + i];
                    } else {
                        xx2[(ind[i][j].intValue() - nr2) * dim + i] = xx[j
                                * dim + i];
                    }
                }
            }

            // Each half is scrambled on its own before the halves are recombined.
            xx1 = SobolSet.scramble(xx1, dim);
            xx2 = SobolSet.scramble(xx2, dim);

            // Randomly swap the lower and upper halves
            if (SampUtil.rand() > 0.5) {
                for (int i = 0; i < ind.length; i++) {
                    for (int j = 0; j < n; j++) {
                        if (ind[i][j] < nr2) {
                            xxout[j * dim + i] = xx2[ind[i][j].intValue() * dim + i];
                        } else {
                            xxout[j * dim + i] = xx1[(ind[i][j].intValue() - nr2)
                                    * dim + i];
                        }
                    }
                }
            } else {
                // Without a swap, each value comes back from its own half at the same offset and
                // is written to its original point slot.
                for (int i = 0; i < ind.length; i++) {
                    for (int j = 0; j < n; j++) {
                        if (ind[i][j] < nr2) {
                            xxout[j * dim + i] = xx1[ind[i][j].intValue() * dim + i];
                        } else {
                            xxout[j * dim + i] = xx2[(ind[i][j].intValue() - nr2)
                                    * dim + i];
                        }
                    }
                }
            }
        }

        return xxout;
    }
}
