package se.belbezo.math.stat.sensitivity;

import Jama.Matrix;

import java.util.Arrays;

import se.belbezo.math.common.Arithmetic;
import se.belbezo.math.common.EcoMath;
import se.belbezo.math.stat.Descriptive;
import se.belbezo.math.stat.Rank;
import se.belbezo.math.stat.RankSort;
import se.belbezo.math.stat.StatUtil;
import se.belbezo.math.stat.boot.Bootci;
import se.belbezo.math.stat.boot.fun.Easi;
import se.belbezo.math.stat.boot.fun.XEasi;
import se.belbezo.math.stat.samp.SampUtil;
import se.belbezo.math.stat.samp.dist.Unif;

public class Sensitivity {

    /**
     * Compute simple (not partial) correlation coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of correlation coefficients
     */
    public static double[] pearson(final double[] y, final double[][] X) {
        // Rows of X are inputs and columns are samples, so y must have X[0].length entries. An
        // empty X throws.
        int nr = X.length; // number of rows
        int nc = X[0].length; // number of columns
        double tiny = 1.0e-20; // prevent a possible division by 0
        double ay;
        double xt;
        double yt;
        double syy;
        double sxy;
        double sxx;
        // ax first holds the row means and is then overwritten row by row with the coefficients.
        // Each entry is read only before its own overwrite.
        double[] ax = new double[nr];

        for (int i = 0; i < nr; i++) {
            ax[i] = Descriptive.mean(X[i]);
        }
        ay = Descriptive.mean(y);
        for (int i = 0; i < nr; i++) {
            syy = 0.0;
            sxy = 0.0;
            sxx = 0.0;
            for (int j = 0; j < nc; j++) {
                xt = X[i][j] - ax[i];
                yt = y[j] - ay;
                sxx = sxx + xt * xt;
                syy = syy + yt * yt;
                sxy = sxy + xt * yt;
            }
            // tiny turns a constant input or output into 0 instead of NaN.
            ax[i] = sxy / (Math.sqrt(sxx * syy) + tiny);
        }
        return ax;
    }

    /**
     * Compute Spearman rank correlation coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of correlation coefficients
     */
    public static double[] spearman(final double[] y, final double[][] X) {

        return pearson(Rank.trf(y), Rank.trf(X));
    }

    /**
     * SA using Regression Coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of regression coefficients
     */
    public static double[] rc(final double[] y, final double[][] X) {
        int nr = X.length; // number of rows
        int nc = X[0].length; // number of columns

        // Row 0 of ones is the intercept. After the transpose the design is nc samples by nr+1
        // terms, e.g. 100 x 4 for three inputs, which Jama solves by least squares when it is not
        // square.
        double[][] xx = new double[nr + 1][];
        xx[0] = new double[nc];
        Arrays.fill(xx[0], 1.0);
        for (int i = 1; i <= nr; i++) {
            xx[i] = X[i - 1];
        }
        try {

            double[] b = new Matrix(xx).transpose().solve(new Matrix(y, nc)).getColumnPackedCopy();

            return Arrays.copyOfRange(b, 1, (nr + 1)); // skip the intercept
        } catch (Exception e) {
            return new double[nr];
        }

    }

    /**
     * SA using standardized regression coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of standardized regression coefficients
     */
    public static double[] src(final double[] y, final double[][] X) {
        int nr = X.length;
        double[] b = rc(y, X);
        double stdy = Descriptive.std(y);
        for (int i = 0; i < nr; i++) {
            double stdxi = Descriptive.std(X[i]);
            // Scales b_i by std(x_i)/std(y), so coefficients are unit-free and comparable across
            // inputs.
            b[i] *= (stdxi / stdy);
        }
        return b;
    }

    /**
     * SA using standardized regression coefficients on the rank transformed data
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of standardized regression coefficients
     */
    public static double[] srrc(final double[] y, final double[][] X) {
        return src(Rank.trf(y), Rank.trf(X));
    }

    /**
     * Compute partial correlation coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of partial correlation coefficients
     */
    public static double[] pcc(final double[] y, final double[][] X) {
        int nr = X.length; // number of rows
        int nc = X[0].length; // number of columns

        int jind = -1;
        int kind = -1;

        // The diagonal stays 1, the correlation of a variable with itself. Only the off-diagonal
        // is set for each input.
        double[][] s11 = {{1.0, 1.0}, {1.0, 1.0}};
        double[][] s22 = new double[nr - 1][nr - 1];
        double[][] s12 = new double[2][nr - 1];
        double[][] s112 = new double[2][2];
        double[][] xx = new double[nr + 1][nc];
        double[] r = new double[nr];

        // y is appended as the last variable, so in corr index nr is the output and 0..nr-1 are
        // the inputs.
        xx[nr] = y;
        for (int i = 0; i < nr; i++) {
            xx[i] = X[i].clone();
        }
        double[][] corr = Descriptive.corrcoef(xx);

        for (int i = 0; i < nr; i++) {
            s11[0][1] = corr[nr][i];
            s11[1][0] = corr[nr][i];

            // s22 holds the correlations among the other inputs. Indices after i move down one, so
            // with nr = 3 and i = 1, inputs 0 and 2 map to 0 and 1.
            for (int j = 0; j < nr; j++) {
                for (int k = 0; k < nr; k++) {
                    jind = j;
                    kind = k;
                    if (j > i) {
                        jind--;
                    }
                    if (k > i) {
                        kind--;
                    }
                    if (j != i && k != i) {
                        s22[jind][kind] = corr[j][k];
                    }
                }// k
            }//j


            // s12 row 0 holds input i's correlations with the other inputs, and row 1 holds those
            // of y.
            for (int j = 0; j < nr; j++) {
                jind = j;
                if (j > i) {
                    jind--;
                }

                if (j != i) {
                    s12[0][jind] = corr[j][i];
                    s12[1][jind] = corr[j][nr];
                }
            }//j

            // Schur complement: the correlation matrix of input i and y conditional on all other
            // inputs. The partial correlation is its normalised off-diagonal.
            s112 = new Matrix(s11).minus(new Matrix(s12).times(new Matrix(s22).solve(new Matrix(s12).transpose()))).getArray();
            r[i] = s112[0][1] / Math.sqrt(s112[0][0] * s112[1][1]);
        }//i


        return r;
    }

    /**
     * Compute partial rank correlation coefficients
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of partial rank correlation coefficients
     */
    public static double[] prcc(final double[] y, final double[][] X) {

        return pcc(Rank.trf(y), Rank.trf(X));
    }

    /**
     * IM Sensitivity Indices
     *
     * Computes first-order sensitivity indices from the variance of the output
     * within segments of the sorted inputs.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @return sensitivity indices
     */
    public static double[] imsi(double[] y, double[][] X) {
        int n = y.length;
        int p = X.length;
        double[] Si = new double[p];

        double Vy = Descriptive.var(y);
        // Uses floor(sqrt(n)) segments of Ns sorted points each, with the last segment taking the
        // remainder. For example, n = 10 gives Ns = 3 and segments of 3, 3 and 4.
        int Ns = (int) Math.floor(Math.sqrt(n));
        double[] segment = new double[Ns];

        double[] xtmp = new double[n];

        for (int i = 0; i < p; i++) {
            // RankSort.sort receives a copy, so nothing it does to its argument reaches X.
            for (int j = 0; j < n; j++) {
                xtmp[j] = X[i][j];
            }
            int[] index = RankSort.sort(xtmp);

            for (int j = 0; j < Ns; j++) {
                int ndata = Ns;
                if (j == (Ns - 1)) {
                    ndata = n - Ns * (Ns - 1);
                }
                double[] ydata = new double[ndata];
                for (int k = 0; k < ndata; k++) {
                    ydata[k] = y[index[j * Ns + k]];

                }
                segment[j] = Descriptive.var(ydata);

            }
            // The unweighted mean of segment variances estimates E[V(Y|Xi)], and Si = 1 -
            // E[V(Y|Xi)]/V(Y).
            double VyEYXi = Descriptive.mean(segment);
            Si[i] = 1 - VyEYXi / Vy;

        }

        return Si;
    }

    /**
     * EASI: This FFT method provides estimates of the first-order
     * sensitivity indices for all parameters.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @return sensitivity indices
     */
    public static double[] easi(final double[] y, final double[][] X) {
        return easi(y, X, 6);
    }

    /**
     * EASI: This FFT method provides estimates of the first-order
     * sensitivity indices for all parameters.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @param M number of harmonics
     * @return sensitivity indices
     */
    public static double[] easi(final double[] y, final double[][] X, final int M) {
        return easi(y, X, M, true);
    }

    /**
     * EASI: This FFT method provides estimates of the first-order
     * sensitivity indices for all parameters.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @param M number of harmonics
     * @param unbias Unbiased sensitivity index estimates
     * @return sensitivity indices
     */
    public static double[] easi(final double[] y, final double[][] X, final int M, final boolean unbias) {
        int n = y.length;
        int p = X.length;
        int[] shuffle = new int[n];

        // Builds a 1-based permutation: odd positions ascending, then even ones descending. For
        // example, n = 6 gives 1,3,5,6,4,2 and n = 5 gives 1,3,5,4,2. Reading the sorted outputs
        // in this order makes them sweep up and back, so the two ends of the series meet as the
        // FFT's periodic view assumes.
        if (EcoMath.mod(n, 2) == 0) {
            int ind = 0;
            for (int i = 1; i <= n - 1; i += 2)
            {
                shuffle[ind++] = i;
            }

            for (int i = n; i >= 2; i -= 2)
            {
                shuffle[ind++] = i;
            }
        } else {
            int ind = 0;
            for (int i = 1; i <= n; i += 2)
            {
                shuffle[ind++] = i;
            }

            for (int i = n - 1; i >= 2; i -= 2)
            {
                shuffle[ind++] = i;
            }
        }

        double[] Si = new double[p];
        double[] Vi = new double[p];
        double[] spectrum;
        double V = 0.0;
        double[] yr = new double[n];

        double[] xtmp = new double[n];
        for (int i = 0; i < p; i++) {

            for (int j = 0; j < n; j++) {
                xtmp[j] = X[i][j];
            }
            int[] index = RankSort.sort(xtmp);

            for (int j = 0; j < n; j++) {
                // shuffle is 1-based, hence the minus one.
                yr[j] = y[index[shuffle[j] - 1]];
            }
            spectrum = StatUtil.absfft(yr);
            for (int j = 0; j < n; j++) {
                // Squared magnitude over n. By Parseval, entries 1..n-1 sum to sum((y - mean)^2)
                // whatever the ordering.
                spectrum[j] = Math.pow(spectrum[j], 2) / n;
            }

            Vi[i] = 0.0;

            // Takes harmonics 1..M, doubled for their mirror images n-1..n-M. Needs M < n.
            for (int j = 1; j < M + 1; j++) {
                Vi[i] += 2 * spectrum[j];
            }
            // This total is the same for every input up to rounding, since only the order of y
            // changes. Averaging over p gives one shared denominator.
            for (int j = 1; j < n; j++) {
                V += spectrum[j];
            }
        }
        V = V / p;

        for (int i = 0; i < p; i++) {
            Si[i] = Vi[i] / V;
            if (unbias) {
                // Bias correction (n*S - 2M)/(n - 2M), floored at zero, which requires n > 2M. For
                // example, n = 100, M = 6 and S = 0.2 give (20 - 12)/88 = 0.0909.
                Si[i] = Math.max(0, (1.0 / (n - 2 * M)) * (n * Si[i] - 2 * M));
            }
        }

        return Si;

    }

    /**
     * XEASI: This FFT method provides estimates of the second-order
     * sensitivity indices for all pairs of parameters.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @return sensitivity indices
     */
    public static double[] xeasi(final double[] y, final double[][] X) {
        return xeasi(y, X, 5);
    }

    /**
     * XEASI: This FFT method provides estimates of the second-order
     * sensitivity indices for all pairs of parameters.
     *
     * @param y Vector of simulation output values
     * @param X Matrix of sampled data. Each row i, is the i'th explanatory
     * variable
     * @param M number of harmonics
     * @return sensitivity indices
     */
    public static double[] xeasi(final double[] y, final double[][] X, int M) {

        int p = X.length;
        // Pairs are stored in order (0,1), (0,2), ..., (0,p-1), (1,2), .... For p = 3 that is
        // X1X2, X1X3, X2X3.
        double[] Si = new double[Arithmetic.nChooseK(p, 2)]; //mixed sensitivity indices
        int pos = 0;
        for (int i = 0; i < p; i++) {
            for (int j = i + 1; j < p; j++) {
                Si[pos++] = xeasi(y, X[i], X[j], M);
            }
        }

        return Si;

    }

    /**
     * XEASI: This FFT method provides an estimate of the second-order
     * sensitivity index for a pair of parameters.
     *
     * @param y Vector of simulation output values
     * @param x1 samples of the first parameter
     * @param x2 samples of the second parameter
     * @return second-order sensitivity index
     */
    public static double xeasi(final double[] y, final double[] x1, final double[] x2) {
        return xeasi(y, x1, x2, 5);
    }

    /**
     * XEASI: This FFT method provides an estimate of the second-order
     * sensitivity index for a pair of parameters.
     *
     * @param y Vector of simulation output values
     * @param x1 samples of the first parameter
     * @param x2 samples of the second parameter
     * @param M number of harmonics
     * @return second-order sensitivity index, or NaN if there are too few samples
     */
    public static double xeasi(final double[] y, final double[] x1, final double[] x2, int M) {
        int n = y.length;
        // P ends up 2M+1 whenever the check passes, which needs floor(n/(2M)) - 1 >= 2M+1, i.e. n
        // >= 2M(2M+2). With the default M = 5 that is n >= 120: n = 100 gives NaN, and n = 1000
        // gives P = 11.
        int P = (int) Math.min(2 * M + 1, Math.floor((double) n / (2 * M)) - 1);
        if (P <= 2 * M) {
            System.out.println("Sensitivity Indices: Running low on samples.");
            return Double.NaN;
        }

        Double[] tmp = new Double[n];
        Double[][] ind = new Double[2][n];
        for (int i = 0; i < n; i++) {
            tmp[i] = x1[i];
        }
        Rank.indexx(tmp, ind[0]);

        for (int i = 0; i < n; i++) {
            tmp[i] = x2[i];
        }
        Rank.indexx(tmp, ind[1]);
        /////////////////////////////////
        //generate shuffle vector
        int[] shuffle = new int[n];
        int index = 0;
        // Same 1-based odd-up, even-down permutation as in easi.
        if (EcoMath.mod(n, 2) == 0) {

            for (int i = 1; i <= n - 1; i += 2) {
                shuffle[index++] = i;
            }

            for (int i = n; i >= 2; i -= 2) {
                shuffle[index++] = i;
            }
        } else {

            for (int i = 1; i <= n; i += 2) {
                shuffle[index++] = i;
            }

            for (int i = n - 1; i >= 2; i -= 2) {
                shuffle[index++] = i;
            }
        }
        /////////////////////////////////////
        //hypercube mapping
        Double[] hyperrank = toCurveAddress(indexToRank(ind), P);
        //generate  y vector for 2nd-order sensitivity indices
        double[] yhyper = new double[n];
        for (int i = 0; i < n; i++) {
            // hyperrank holds 0-based sample indices in curve order, and shuffle reads them in
            // sweep order.
            yhyper[i] = y[hyperrank[shuffle[i] - 1].intValue()];
        }
        //fft and spectrum
        double[] spectrum = StatUtil.absfft(yhyper);
        for (int j = 0; j < n; j++) {
            spectrum[j] = Math.pow(spectrum[j], 2) / n;
        }

        ///////////////////////////////////////////////////
        int[] indexx = new int[2 * M * M];
        // Interaction harmonics sit at frequencies P*(i+1) ± (j+1) for i, j in 0..M-1. With M = 5
        // and P = 11 they run from 11-5 = 6 up to 5+55 = 60. The largest, M(2M+2), is always below
        // n once the sample check has passed.
        for (int i = 0; i < M; i++) {
            for (int j = 0; j < M; j++) {
                indexx[i * M + j] = (j + 1) + P * (+i + 1);
                indexx[M * M + i * M + j] = -(j + 1) + P * (i + 1);
            }
        }
        double Si = 0.0;
        double Vi = 0.0;
        for (int i = 1; i < n; i++) {
            Vi += spectrum[i];
        }
        for (int i = 0; i < 2 * M * M; i++) {
            Si += spectrum[indexx[i]];
        }

        boolean unbias = false;
        if (unbias) {
            return (1.0 / (n - 2 * M)) * (n * (2.0 * Si / Vi) - 2 * M);
        }

        // Doubling accounts for the mirrored half of the spectrum. Vi covers every frequency
        // except 0.
        return 2.0 * Si / Vi;

    }

    /**
     * Orders the samples along a snake path through a P-by-P grid. The second input's rank picks
     * the row and the first input's rank the place within it. Alternate rows run in opposite
     * directions, so consecutive points stay neighbours. Both rows of x must hold 1-based ranks.
     */
    private static Double[] toCurveAddress(int[][] x, int P) {
        int n = x[0].length;
        double[][] xxgx = new double[2][n];

        for (int i = 0; i < n; i++) {
            xxgx[0][i] = (x[0][i] - 0.5) / (double) n * (P - 1);
            // Row number in 0..P-1. With n = 1000 and P = 11, the lowest rank maps to
            // floor(0.5/1000*11) = 0 and the highest to 10.
            xxgx[1][i] = Math.floor((x[1][i] - 0.5) / (double) n * (P));
        }
        for (int i = 0; i < n; i++) {
            // True for even rows, so rows 0, 2, 4... are traversed with the first input descending
            // and odd rows with it ascending.
            if (Math.pow(-1.0, xxgx[1][i]) == 1) {
                xxgx[0][i] = P - 1.0 - xxgx[0][i];
            }
        }
        Double[] g = new Double[n];
        for (int i = 0; i < n; i++) {
            // The in-row position stays within [0, P-1], so adding P per row keeps every point of
            // one row ahead of the next row.
            g[i] = new Double(xxgx[0][i] + P * xxgx[1][i]);
        }
        Double[] hyperRank = new Double[n];
        Rank.indexx(g, hyperRank);

        return hyperRank;
    }

    /**
     * Inverts sort orders into 1-based ranks. index[k][i] is the position of the (i+1)-th smallest
     * value, so its entries must be distinct integers in 0..n-1.
     */
    private static int[][] indexToRank(Double[][] index) {
        int n = index[0].length;
        int[][] rank = new int[2][n];
        for (int i = 0; i < n; i++) {
            rank[0][index[0][i].intValue()] = i + 1; //return it to 1-indexed rank
            rank[1][index[1][i].intValue()] = i + 1;
        }
        
        return rank;
    }

    /**
     * Global method for smooth SA (generalized linear models)
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of sensitivity indices
     */
    public static double[] glmsi(final double[] y, final double[][] X) {
        return glmsi(y, X, 10);
    }

    /**
     * Global method for smooth SA (generalized linear models)
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @param M plynomial order
     * @return vector of sensitivity indices
     */
    public static double[] glmsi(final double[] y, final double[][] X, final int M) {
        int n = y.length;
        int k = X.length;
        double Ey = Descriptive.mean(y);
        double Syy = 0.0;
        for (int i = 0; i < n; i++) {
            Syy = Syy + Math.pow((y[i] - Ey), 2);
        }
        double[] Si = new double[k];
        double[][] zs = new double[M + 1][n];

        // Row 0 stays the constant term. Rows 1..M are refilled with x, x^2, ..., x^M for each
        // input in turn. Needs n >= M+1 samples.
        Arrays.fill(zs[0], 1.0);
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < M; j++) {
                for (int j2 = 0; j2 < n; j2++) {
                    zs[j + 1][j2] = Math.pow(X[i][j2], (j + 1));
                }
            }//for j
            Matrix zsM = new Matrix(zs).transpose();
            // Least-squares fitted values of y on the polynomial. Si is their sum of squares about
            // the mean of y, divided by the total sum of squares.
            double[] yi = (zsM.times(zsM.solve(new Matrix(y, n)))).getColumnPackedCopy();

            for (int j = 0; j < n; j++) {
                Si[i] += Math.pow((yi[j] - Ey), 2);
            }
            
            Si[i] /= Syy;
        }
        return Si;
    }

    /**
     * Global method for smooth SA using local linear regression within
     * intervals
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of sensitivity indices
     */
    public static double[] loclinsi(final double[] y, final double[][] X) {
        return loclinsi(y, X, 5);
    }

    /**
     * Global method for smooth SA using local linear regression within
     * intervals.
     *
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @param M number of intervals
     * @return vector of sensitivity indices
     */
    public static double[] loclinsi(final double[] y, final double[][] X, final int M) {

        int n = y.length;
        int k = X.length;
        double EY = Descriptive.mean(y);

        double SYY = 0.0;

        for (int i = 0; i < n; i++) {
            SYY += Math.pow((y[i] - EY), 2);
        }

        double[][] xx = new double[k][n];

        for (int i = 0; i < k; i++) {
            double[] xtmp = new double[n];

            for (int j = 0; j < n; j++) {
                xtmp[j] = X[i][j];
            }
            int[] index = RankSort.sort(xtmp);

            for (int j = 0; j < n; j++) {
                // Maps rank r (1-based) to (r - 0.5)*M/n in (0, M). With n = 10 and M = 5 the
                // lowest rank gets 0.25 and the highest 4.75, so each interval holds about n/M
                // points.
                xx[i][index[j]] = ((j + 1) - 0.5) * M / n;
            }
        }

        //Fitting
        double[] Si = new double[k];
        // index is reused across intervals, and only its first m entries are valid for the current
        // one.
        int[] index = new int[n];

        for (int i = 0; i < k; i++) {
            double[] HatY = new double[n];

            for (int j = 0; j < M; j++) {
                double jj = (double) j;
                // j < M, so r equals j and interval j covers [j, j+1).
                double r = EcoMath.mod(jj, M);
                double q = (r + 1);
                jj = (jj - r) / M;
                int m = 0;

                for (int l = 0; l < n; l++) {
                    if ((xx[i][l]) >= q - 1 && xx[i][l] < q) {
                        index[m++] = l;

                    }
                }
                // Every point falls in exactly one interval, so the fits together cover all n
                // samples. An empty interval contributes nothing.
                if (m == 0) {
                    continue;
                }

                double[][] D1 = new double[2][m];
                double[] yind = new double[m];
                for (int l = 0; l < m; l++) {
                    D1[0][l] = 1.0;
                    D1[1][l] = X[i][index[l]];
                    yind[l] = y[index[l]];
                }
                // Straight-line fit on the original input values within the interval.
                Matrix DM = new Matrix(D1).transpose();
                double[] HatYind = (DM.times(DM.solve(new Matrix(yind, m)))).getColumnPackedCopy();
                for (int l = 0; l < m; l++) {
                    HatY[index[l]] = HatYind[l];
                }
            }//for j

            for (int j = 0; j < n; j++) {
                Si[i] += Math.pow((HatY[j] - EY), 2);
            }
            Si[i] /= SYY;
        }
        return Si;
    }

    /**
     * Global method for smooth SA (FITSI): fitting smooth psi functions
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of sensitivity indices
     */
    public static double[] fitsi(final double[] y, final double[][] X) {
        return fitsi(y, X, 10);
    }

    /**
     * Global method for smooth SA (FITSI): fitting smooth psi functions
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @param M polynomial order
     * @return vector of sensitivity indices
     */
    public static double[] fitsi(final double[] y, final double[][] X, final int M) {
        int n = y.length;
        int k = X.length;

        double[][] Cx = new double[k][n];
        double[] Vx = new double[k];
        for (int i = 0; i < k; i++) {
            double Ex = Descriptive.mean(X[i]);
            for (int j = 0; j < n; j++) {
                Cx[i][j] = X[i][j] - Ex;
                Vx[i] = Vx[i] + Cx[i][j] * Cx[i][j];
            }
            // Sample variance (divides by n - 1), used to standardise each input.
            Vx[i] = Vx[i] / (n - 1);
        }
        double Ey = Descriptive.mean(y);
        double[] Cy = new double[n];
        double Syy = 0.0;
        for (int i = 0; i < n; i++) {
            Cy[i] = y[i] - Ey;
            Syy = Syy + Cy[i] * Cy[i];
        }
        // Ny has mean zero and unit sum of squares. With a constant column in the fit, the fitted
        // values also have mean zero, so their sum of squares is the R² of the polynomial fit.
        double[] Ny = StatUtil.div(Cy, Math.sqrt(Syy));
        double[] Si = new double[k];
        double[][] zs = new double[M + 1][n];

        Arrays.fill(zs[0], 1.0);
        for (int i = 0; i < k; i++) {
            double[] z = StatUtil.div(Cx[i], Math.sqrt(Vx[i]));
            for (int j = 0; j < M; j++) {
                for (int j2 = 0; j2 < n; j2++) {
                    zs[j + 1][j2] = Math.pow(z[j2], (j + 1));
                }
            }//for j
            Matrix zsM = new Matrix(zs).transpose();
            double[] yi = (zsM.times(zsM.solve(new Matrix(Ny, n)))).getColumnPackedCopy();

            for (int j = 0; j < n; j++) {
                Si[i] += yi[j] * yi[j];
            }
        }
        return Si;
    }

    /**
     * Uncertainty Importance Based on Smirnov statistics. Evaluates the
     * maximum discrepancy between the conditional distribution and the
     * unconditional one by the Smirnov two-sample test, splitting the samples
     * at the 95th percentile of the output.
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @return vector of sensitivity indices
     */
    public static double[] smirnov(final double[] y, final double[][] X) {
        // Setting the threshold at the 95th percentile puts roughly the top 5% of outputs in the
        // second group.
        return smirnov(y, X, Descriptive.prctile(y, 95.0));
    }

    /**
     * Uncertainty Importance Based on Smirnov statistics. Evaluates the
     * maximum discrepancy between the conditional distribution and the
     * unconditional one by the Smirnov two-sample test.
     *
     * @param y vector of simulation results
     * @param X matrix of inputs
     * @param filter output threshold separating the two samples
     * @return vector of sensitivity indices
     */
    public static double[] smirnov(final double[] y, final double[][] X, final double filter) {
        int nB = 0;
        int nBhat = 0;
        int n = y.length;
        boolean[] truefalse = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Values strictly above filter go to bhat, and ties with the threshold go to b.
            if (y[i] > filter) {
                nBhat++;
                truefalse[i] = true;
            } else
            {
                nB++;
                truefalse[i] = false;
            }
        }
        double[] bhat = new double[nBhat];
        double[] b = new double[nB];

        double[] s = new double[X.length];
        for (int i = 0; i < X.length; i++) {
            // Buffers are sized once from the counts above. The counters restart so each input
            // refills them in the same sample order.
            nB = 0;
            nBhat = 0;

            for (int j = 0; j < n; j++) {
                if (truefalse[j]) {
                    bhat[nBhat++] = X[i][j];
                } else {
                    b[nB++] = X[i][j];
                }
            }
            s[i] = Sensitivity.smirnov(b, bhat);
        }
        return s;
    }

    /**
     * Implementation of the Smirnov two-sample test, testing whether the two
     * independent vectors x1 and x2 come from the same continuous distribution
     *
     * @param x1 vector with first sample
     * @param x2 vector with second sample
     * @return maximum distance between the two empirical distribution functions
     */
    public static double smirnov(final double x1[], final double x2[]) {
        // Bin edges are all pooled samples, sorted, between -inf and +inf. Cumulative counts over
        // totals give each empirical distribution at those edges, and their largest gap lies in
        // [0, 1].
        double[] edges = new double[2 + x1.length + x2.length];
        edges[0] = Double.NEGATIVE_INFINITY;
        edges[edges.length - 1] = Double.POSITIVE_INFINITY;
        int i = 1;
        for (int j = 0; j < x1.length; j++) {
            edges[i++] = x1[j];
        }
        for (int j = 0; j < x2.length; j++) {
            edges[i++] = x2[j];
        }
        Arrays.sort(edges);
        int[] counts1 = StatUtil.histc(x1, edges);
        int[] counts2 = StatUtil.histc(x2, edges);
        double[] f1x = StatUtil.div(StatUtil.cumsum(counts1), Descriptive.sum(counts1));
        double[] f2x = StatUtil.div(StatUtil.cumsum(counts2), Descriptive.sum(counts2));
        double s = Math.abs(f1x[0] - f2x[0]);
        for (int j = 1; j < f1x.length - 1; j++) {
            s = Math.max(s, Math.abs(f1x[j] - f2x[j]));
        }
        return s;
    }

    public static void main(String[] args) {
        int[] nvec = {100, 1000};
        for (int ii = 0; ii < nvec.length; ii++) {
            int n = nvec[ii];
            int p = 3;
            System.out.println("n = " + n);
            SampUtil.setSeed(1L);
            double[][] X = SampUtil.lhsrand(n, p);                   // Latin hypercube
            double[] Y = new double[X[0].length];

            //-- Evaluating parameters
            Unif unif = new Unif(-3.14, 3.14);
            // Maps each row through the inverse CDF of the uniform distribution on [-3.14, 3.14].
            X[0] = unif.inv(X[0]);
            X[1] = unif.inv(X[1]);
            X[2] = unif.inv(X[2]);

            // Ishigami function with a = 7 and b = 0.1. si lists its first-order indices, and
            // 0.2436 is its X1-X3 interaction.
            for (int i = 0; i < Y.length; i++) {
                Y[i] = Math.sin(X[0][i]) + 7 * Math.pow(Math.sin(X[1][i]), 2) + 0.1 * Math.pow(X[2][i], 4) * Math.sin(X[0][i]);
            }

            //analytical solution
            double[] si = {0.3139, 0.4424, 0.0000};
            double[] fsi = Sensitivity.fitsi(Y, X);
            double[] gsi = Sensitivity.glmsi(Y, X);
            double[] esi = Sensitivity.easi(Y, X);
            double[] lsi = Sensitivity.loclinsi(Y, X);
            double[] isi = Sensitivity.imsi(Y, X);
            int nboot = 500;
            double[][] ci = Bootci.bca_ci(nboot, new Easi(Y, X), 0.01);
            System.out.println("Analytic FITSI  GLMSI  EASI   LOCLINSI  IM");
            for (int i = 0; i < si.length; i++) {
                System.out.printf("%.4f   %.4f %.4f %.4f(%.4f,%.4f) %.4f    %.4f\n", si[i], fsi[i], gsi[i], esi[i], ci[i][0], ci[i][1], lsi[i], isi[i]);
            }

            double[][] xci = Bootci.cper_ci(nboot, new XEasi(Y, X), 0.01);

            System.out.println("");

            // With n = 100 the default M = 5 needs at least 120 samples, so on the first pass each
            // xeasi call prints a warning and returns NaN.
            System.out.printf("X1,X2: %.4f (%.4f,%.4f) (0.0) \n", xeasi(Y, X[0], X[1]), xci[0][0], xci[0][1]);
            System.out.printf("X1,X3: %.4f (%.4f,%.4f (0.2436)\n", xeasi(Y, X[0], X[2]), xci[1][0], xci[1][1]);
            System.out.printf("X2,X3: %.4f (%.4f,%.4f)  (0.0)\n", xeasi(Y, X[1], X[2]), xci[2][0], xci[2][1]);

            System.out.println("");
        }
    }

}
