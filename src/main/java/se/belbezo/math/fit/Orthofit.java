/*
 * Fits a polynomial of a chosen order by least squares, using polynomials that are orthogonal over
 * the sample points. PL holds each basis polynomial's values at the points and yi holds its
 * monomial coefficients. The method projects y onto each basis polynomial and sums the projections
 * into one coefficient vector, ordered from the highest power down to the constant.
 */
package se.belbezo.math.fit;

import java.util.Arrays;

import se.belbezo.math.stat.Descriptive;

public class Orthofit {
    public static void main(String[] args) {
        double[] x = new double[]{1, 4, 2, 3, 4, 4, 4, 4};
        double[] y = new double[]{3, 20, 99, 8, 9, 10, 100, 1};
        int n = 2;
        double[] p = fit(x, y, n);
        for (int i = 0; i < p.length; i++) {
            System.out.println(p[i]);
        }
    }

    /**
     * Orthogonal polynomial fitting of order n
     *
     * @param x Explaning variable, here input variable
     * @param y The response value
     * @param n The order of the polynomial
     *
     * @return the polynomial coefficients of the fitted polynomial
     */
    public static double[] fit(double[] x, double[] y, int n) {
        int N = x.length; //number of points

        if (n == 0) {
            return new double[]{Descriptive.mean(y)};
        }


        double[] p1 = new double[n + 1];
        double p2 = Descriptive.mean(x), p3 = 0.0;
        // Row i holds the coefficients of basis polynomial i in descending powers, so column n is
        // the constant term; row 1 is x − mean(x).
        double[][] yi = new double[n + 1][n + 1];
        for (int i = 0; i < n + 1; i++) {
            Arrays.fill(yi[i], 0.0);
        }
        yi[0][n] = 1.0;
        yi[1][n - 1] = 1.0;
        yi[1][n] = -p2;

        double[][] PL = new double[n + 1][N];
        for (int i = 0; i < N; i++) {
            PL[0][i] = 1;
            PL[1][i] = x[i] - p2;
        }        
        // This is the recurrence P_i = (x − p2) P_(i−1) − p3 P_(i−2). The weighted-sum ratios p2
        // and p3 keep P_i orthogonal to the earlier basis polynomials over the points, and
        // multiplying by x moves each coefficient up one power, hence index j + 1.
        for (int i = 2; i < n + 1; i++) {
            double p2n = 0.0;
            double p2t = 0.0;
            double p3n = 0.0;
            double p3t = 0.0;
            for (int j = 0; j < N; j++) {
                p2n += PL[i - 1][j] * PL[i - 1][j];
                p2t += x[j] * PL[i - 1][j] * PL[i - 1][j];
                p3n += PL[i - 2][j] * PL[i - 2][j];
                p3t += x[j] * PL[i - 2][j] * PL[i - 1][j];
            }
            p2 = p2t / p2n;
            p3 = p3t / p3n;
            for (int j = 0; j < n; j++) {
                yi[i][j] = yi[i - 1][j + 1] - p2 * yi[i - 1][j] - p3 * yi[i - 2][j];
            }
            yi[i][n] = -p2 * yi[i - 1][n] - p3 * yi[i - 2][n];
            for (int j = 0; j < N; j++) {
                PL[i][j] = (x[j] - p2) * PL[i - 1][j] - p3 * PL[i - 2][j];
            }
        }

        
        for (int i = 0; i < n + 1; i++) {
            p1[i] = 0.0;
            double sumpl2 = 0;
            for (int j = 0; j < N; j++) {
                p1[i] += y[j] * PL[i][j];
                sumpl2 += PL[i][j] * PL[i][j];
            }
            // The projection coefficient is Σ y P_i / Σ P_i². If every x is equal, P_1 is zero
            // everywhere and this gives 0/0, which is NaN.
            p1[i] /= sumpl2;
        }


        double[] p = new double[n + 1];
        Arrays.fill(p, 0.0);
        for (int i = 0; i < n + 1; i++) {
            for (int j = 0; j < n + 1; j++) {
                p[j] += p1[i] * yi[i][j];
            }
        }
        return p;
    }
}
