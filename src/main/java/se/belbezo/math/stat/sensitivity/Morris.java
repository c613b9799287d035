package se.belbezo.math.stat.sensitivity;

import Jama.Matrix;

import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

/**
 * Sensitivity analysis using the Morris method.<br/>
 * <p>
 * Use this to screen a large number of factors to reduce the computational cost of further analysis.
 * </p>
 */
public class Morris {
    private int r;
    private int k;
    private int p;
    private Long seed;
    /**
     * These are generated once on first use and then reused, so getSample, getMu and getSigma all
     * refer to the same trajectories.
     */
    double[][] x = null;
    int[][] indmat = null;

    /**
     * Create a new Morris sensitivity analysis object with a default 4 number of levels to sample for a system with
     * 
     * @param r
     *            number of repetitions (generator)
     * @param k
     *            parameters to investigate
     */
    public Morris(int r, int k) {
        this(r, k, 4);
    }

    /**
     * Create a new Morris sensitivity analysis object
     * 
     * @param r
     *            number of repetitions (generator)
     * @param k
     *            parameters to investigate
     * @param p
     *            number of levels to sample
     */
    public Morris(int r, int k, int p) {
        this(r, k, p, null);
    }

    /**
     * Create a new Morris sensitivity analysis object
     * 
     * @param r
     *            number of repetitions (generator)
     * @param k
     *            parameters to investigate
     * @param p
     *            number of levels to sample
     * @param seed
     *            for reproducibility
     */
    public Morris(int r, int k, int p, Long seed) {
        this.r = r;
        this.k = k;
        this.p = p;
        // Without a seed the current time is used, so separate objects differ, but a single object
        // keeps its design.
        if (seed == null) {
            this.seed = System.currentTimeMillis();
        } else {
            this.seed = seed;
        }
    }

    /**
     * @return the number of samples that will be generated
     */
    public int getSampleSize() {
        return getSampleSize(r, k);
    }

    /**
     * @param r
     *            generators
     * @param k
     *            parameters
     * @return the number of samples
     */
    public static int getSampleSize(int r, int k) {
        // Each of the r trajectories has k+1 points, so r = 1000 and k = 3 give 4000 columns.
        return r * (k + 1);
    }

    /**
     * Initialize structs with random numbers
     */
    private void generateData() {
        SampUtil.setSeed(seed);

        indmat = new int[3][r * k];
        x = new double[k][r * (k + 1)];
        Matrix B2MinusJk = new Matrix(k + 1, k);
        Matrix Jk = new Matrix(k + 1, k);
        Matrix jk1TimesXstar = new Matrix(k + 1, k);
        Matrix Dstar = new Matrix(k, k);
        Matrix Pstar = new Matrix(k, k);
        // This is the step size on the unit interval: p = 4 gives 2/3 and p = 10 gives 5/9. p must
        // be greater than 1.
        double delta = (double) p / (2 * (p - 1));
        // This builds 2B - J, where B is the (k+1) x k strictly lower-triangular matrix of ones.
        // Row j is +1 in columns below j and -1 from column j on, so consecutive rows differ only
        // in column j, by 2.
        for (int i = 0; i < k; i++) {
            B2MinusJk.set(0, i, -1.0);
            B2MinusJk.set(k, i, 1.0);
            for (int j = 0; j < i; j++) {
                B2MinusJk.set(i, j, 1.0);
            }
            for (int j = i; j < k; j++) {
                B2MinusJk.set(i, j, -1.0);
            }
        }
        for (int i = 0; i < (k + 1); i++) {
            for (int j = 0; j < k; j++) {
                Jk.set(i, j, 1.0);
            }
        }
        // all components of Xstar are sampled from {0, 1/(p-1),...,1-delta}
        int xsize = (int) (1 + Math.floor((1 - delta) / (1.0 / (p - 1))));
        double[] xrange = new double[xsize];
        for (int i = 0; i < xsize; i++) {
            xrange[i] = i * 1.0 / (p - 1);
        }
        for (int i = 0; i < r; i++) {

            for (int j = 0; j < k; j++) {
                for (int index = 0; index < k; index++) {
                    Dstar.set(j, index, 0);
                }
            }
            for (int j = 0; j < k; j++) {
                // This gives each factor a random direction, +1 or -1.
                Dstar.set(j, j, Math.signum((SampUtil.rand() * 2) - 1));
            }
            for (int j = 0; j < k; j++) {
                for (int index = 0; index < k; index++) {
                    Pstar.set(j, index, 0);
                }
            }
            double[] perm = SampUtil.randperm(k);
            // create a random permutation matrix
            for (int j = 0; j < k; j++) {
                // randperm values start at 1, hence the -1.
                Pstar.set(j, (int) (perm[j] - 1), 1);
            }
            for (int j = 0; j < k; j++) {
                // A draw in (0,1) gives an index from 0 to floor(p/2)-1, which matches xsize for
                // the p values above. Every row gets the same value, so all points of the
                // trajectory start from one point x*.
                double tmp = xrange[(int) Math.ceil(SampUtil.rand() * Math.floor(p / 2.0)) - 1];
                for (int index = 0; index <= k; index++) {
                    jk1TimesXstar.set(index, j, tmp);
                }
            }
            // B* = (J x* + (delta/2)((2B - J) D* + J)) P*. Row j+1 minus row j equals delta times
            // row j of D* P*, so each step moves exactly one factor by plus or minus delta.
            double[][] Bstar = (jk1TimesXstar.plus((B2MinusJk.times(Dstar).plus(Jk)).times(delta / 2))).times(
                    Pstar).getArray();
            // copy the trajectory into the sample
            for (int j = 0; j <= k; j++) {
                // Trajectory i occupies columns i(k+1) to i(k+1)+k.
                for (int index = 0; index < k; index++) {
                    x[index][i * (k + 1) + j] = Bstar[j][index];
                }
            }
            // Row j of D* P* has one nonzero entry, at the factor moved in step j, with the sign
            // of that move. indmat records the factor and the two points, ordered so that the
            // point with the higher factor value comes first. Every effect is therefore measured
            // for an increase in the factor.
            double[][] tmp = Dstar.times(Pstar).getArray();
            int ii = 0;
            for (int j = 0; j < k; j++) {
                for (int index = 0; index < k; index++) {
                    if (tmp[j][index] < 0) {
                        indmat[0][i * k + ii] = index;
                        indmat[1][i * k + ii] = j;
                        indmat[2][i * k + ii] = j + 1;
                        ii++;
                    } else if (tmp[j][index] > 0) {
                        indmat[0][i * k + ii] = index;
                        indmat[1][i * k + ii] = j + 1;
                        indmat[2][i * k + ii] = j;
                        ii++;
                    }
                    // Each row yields one entry, so ii reaches k after the last row.
                    if (ii > k - 1) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return the number of repetitions used for the generator
     */
    public int getR() {
        return r;
    }

    /**
     * @return the number of levels to be sampled
     */
    public int getP() {
        return p;
    }

    /**
     * @return the number of parameters
     */
    public int getK() {
        return k;
    }

    /**
     * @return the parameter samples
     */
    public double[][] getSample() {
        if (x == null) {
            generateData();
        }
        return x.clone();
    }

    /**
     * @param y
     *            a vector with the results of the function to be analyzed, given the samples in x. (This is the output
     *            of the system to analyze)
     * @return the mean of the elementary effects
     */
    public double[] getMu(double[] y) {
        return getMu(y, false);
    }

    /**
     * @param y
     *            a vector with the results of the function to be analyzed, given the samples in x. (This is the output
     *            of the system to analyze)
     * @return the mean of the absolute value
     */
    public double[] getMuStar(double[] y) {
        return getMu(y, true);
    }

    /**
     * Calculate elementary effects distribution measures
     * 
     * @param y
     *            a vector with the results of the function to be analyzed, given the samples in x. (This is the output
     *            of the system to analyze)
     * @param isAbs
     *            is the absolute value of the effects to be calculated or not?
     * @return morris mean, if absolute value = morris mu_star
     */
    public double[] getMu(double[] y, boolean isAbs) {
        if (indmat == null) {
            generateData();
        }
        double[] mu = new double[k];
        double delta = (double) p / (2 * (p - 1));
        // y must follow the sample column order and hold r(k+1) values. y2 splits it into one row
        // per trajectory.
        double[][] y2 = new double[r][k + 1];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j <= k; j++) {
                y2[i][j] = y[i * (k + 1) + j];
            }
        }
        // EI[f][t] is the effect of factor f in trajectory t. Each trajectory moves every factor
        // once, so all entries are filled.
        double[][] EI = new double[k][r];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < k; j++) {
                int ind = i * k + j;
                EI[indmat[0][ind]][i] = (y2[i][indmat[1][ind]] - y2[i][indmat[2][ind]]) / delta;
            }
        }
        for (int i = 0; i < k; i++) {
            // mu* averages absolute effects so that effects of opposite sign do not cancel.
            if (isAbs) {
                double[] absEI = new double[EI[i].length];
                for (int j = 0; j < absEI.length; j++) {
                    absEI[j] = Math.abs(EI[i][j]);
                }
                mu[i] = Descriptive.mean(absEI);
            } else {
                mu[i] = Descriptive.mean(EI[i]);
            }
        }
        return mu;
    }

    /**
     * @param y
     *            a vector with the results of the function to be analyzed, given the samples in x. (This is the output
     *            of the system to analyze)
     * @return the standard deviation
     */
    public double[] getSigma(double[] y) {
        return getSigma(y, false);
    }

    /**
     * Calculate elementary effects distribution measures
     * 
     * @param y
     *            a vector with the results of the function to be analyzed, given the samples in x. (This is the output
     *            of the system to analyze)
     * @param isAbs
     *            is the absolute value of the effects to be calculated or not?
     * @return morris std
     */
    public double[] getSigma(double[] y, boolean isAbs) {
        if (indmat == null) {
            generateData();
        }
        double[] sigma = new double[k];
        double delta = (double) p / (2 * (p - 1));
        double[][] y2 = new double[r][k + 1];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j <= k; j++) {
                y2[i][j] = y[i * (k + 1) + j];
            }
        }
        double[][] EI = new double[k][r];
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < k; j++) {
                int ind = i * k + j;
                EI[indmat[0][ind]][i] = (y2[i][indmat[1][ind]] - y2[i][indmat[2][ind]]) / delta;
            }
        }
        // These are the same effects as in getMu; isAbs takes the spread of their absolute values.
        for (int i = 0; i < k; i++) {
            if (isAbs) {
                double[] absEI = new double[EI[i].length];
                for (int j = 0; j < absEI.length; j++) {
                    absEI[j] = Math.abs(EI[i][j]);
                }
                sigma[i] = Descriptive.std(absEI);
            } else {
                sigma[i] = Descriptive.std(EI[i]);
            }
        }
        return sigma;
    }

    /**
     * Simple test for the Morris class
     * 
     * @param args
     */
    public static void main(String[] args) {
        // TEST OF Morris
        int k = 3;
        int r = 1000;
        int p = 10;
        Morris efast = new Morris(r, k, p);
        double[][] X = efast.getSample();

        // Simulate the system
        double[] Y = new double[X[0].length];
        Unif unif = new Unif(-Math.PI, Math.PI);
        for (int i = 0; i < Y.length; i++) {
            Y[i] = Math.sin(unif.inv(X[0][i])) + 7.0 * Math.pow(Math.sin(unif.inv(X[1][i])), 2.0)
                    + 0.1 * Math.pow(unif.inv(X[2][i]), 4.0) * Math.sin(unif.inv(X[0][i]));
        }
        double[] mu = efast.getMu(Y);
        double[] sigma = efast.getSigma(Y);
        System.out.println("EFAST Simulation ");
        System.out.println(Y.length + " simulations");
        System.out.println(r + " realizations");
        System.out.println("S_1  " + mu[0]);
        System.out.println("S_2  " + mu[1]);
        System.out.println("S_3  " + mu[2]);
        System.out.println("St_1 " + sigma[0]);
        System.out.println("St_2 " + sigma[1]);
        System.out.println("St_3 " + sigma[2]);
    }
}
