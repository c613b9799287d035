/*
 * Evaluates a quartic in s = (tinterp - t) / h for the step from t to tnew, using the stage slopes
 * f and a coefficient matrix BI. Jama matrix products combine every requested time at once. The
 * solution is clamped, first at zero for listed components and then into saturation limits. The
 * derivative uses the same polynomial, and it is zeroed wherever the unrestricted solution breaks
 * either restriction.
 */
package se.belbezo.math.ode.solvers.interpolation;

import Jama.Matrix;

import java.util.Arrays;

import se.belbezo.math.ode.AbstractNtrp;

public class Ntrp45 extends AbstractNtrp {
    @Override
    public double[][] yinterp(double[] tinterp, double t, double[] y,
                              double tnew, double[] ynew, Object... args) {//# Evaluate the solution computed with the ode45 solver at specified points.
        //# Arguments: h, f, BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit

        final double h = (Double) args[0];
        // f has one row per stage and one column per equation; BI needs one row per stage and four
        // columns.
        final double[][] f = (double[][]) args[1];
        final Matrix BI = (Matrix) args[2];
        final int[] idxNonNegative = (int[]) args[3];
        final double[] LowerSaturationLimit = (double[]) args[4];
        final double[] UpperSaturationLimit = (double[]) args[5];

        // get the unsaturated, unrestricted yinterp[][]
        final double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, h, f, BI);
        // Saturation runs after the non-negative clamp, so where both apply to a component, the
        // saturation limits decide the final value.
        nonNegativeSolution(yinterp, idxNonNegative, yinterp);
        saturatedSolution(yinterp, yinterp, LowerSaturationLimit, UpperSaturationLimit);

        return yinterp;
    }

    private double[][] yinterpNegative(double[] tinterp, double t, double[] y,
                                       double tnew, double[] ynew,
                                       double h, double[][] f, Matrix BI) {
        //% this is function is to get the unsaturated, unrestricted yinterp

        final int ntinterp = tinterp.length;
        double[][] yinterp = new double[ntinterp][];
        final double[] s = new double[ntinterp];

        for (int i = 0; i < ntinterp; i++) {
            s[i] = (tinterp[i] - t) / h;
            // Each row starts as its own copy of y, so the matrix sum cannot share row storage
            // with the caller's y.
            yinterp[i] = y.clone();
        }
        // rows hold s, s^2, s^3, s^4
        final double[][] cumprodS = new double[4][ntinterp];
        // Each row is the previous row times s; for example, s = 0.5 gives 0.5, 0.25, 0.125 and
        // 0.0625.
        cumprodS[0] = s.clone();
        for (int i = 1; i < 4; i++) {
            cumprodS[i] = cumprodS[i - 1].clone();
            for (int j = 0; j < ntinterp; j++) {
                cumprodS[i][j] *= s[j];
            }
        }

        Matrix f_mat = new Matrix(f).transpose();
        Matrix cumprodS_mat = new Matrix(cumprodS);
        // Computes y + h * sum over stages of f_k * (BI_k · [s, s^2, s^3, s^4]). The
        // neq-by-ntinterp product is transposed back to one row per time.
        yinterp = new Matrix(yinterp).plus(f_mat.times(BI.times(h)).times(cumprodS_mat).transpose()).getArray();

        return yinterp;
    }

    private void nonNegativeSolution(double[][] refinterp, int[] idxNonNegative, double[][] nninterp) {
        if (idxNonNegative != null) {
            for (int i = 0; i < refinterp.length; i++) {
                for (int j = 0; j < idxNonNegative.length; j++) {
                    nninterp[i][idxNonNegative[j]] = Math.max(0, refinterp[i][idxNonNegative[j]]);
                }
            }
        }
    }

    /**
     * Only applies when both limit arrays are given, and it covers components 0 to
     * LowerSaturationLimit.length - 1. For example, with limits 0 and 1, a value of 1.3 becomes 1
     * and -0.2 becomes 0.
     */
    private void saturatedSolution(double[][] refinterp, double[][] nninterp, double[] LowerSaturationLimit, double[] UpperSaturationLimit) {
        if (LowerSaturationLimit != null && UpperSaturationLimit != null) {
            for (int i = 0; i < refinterp.length; i++) {
                for (int j = 0; j < LowerSaturationLimit.length; j++) {
                    nninterp[i][j] = Math.min(Math.max(LowerSaturationLimit[j],
                            refinterp[i][j]), UpperSaturationLimit[j]);
                }
            }
        }
    }//end saturation

    @Override
    public double[][] ypinterp(double[] tinterp, double t, double[] y,
                               double tnew, double[] ynew, Object... args) {//# Evaluate the derivative of the solution computed with the ode45 solver
        //# at specified points.
        //# Arguments: h, f, BI, idxNonNegative, LowerSaturationLimit, UpperSaturationLimit

        final double h = (Double) args[0];
        final double[][] f = (double[][]) args[1];
        final Matrix BI = (Matrix) args[2];
        final int[] idxNonNegative = (int[]) args[3];
        final double[] LowerSaturationLimit = (double[]) args[4];
        final double[] UpperSaturationLimit = (double[]) args[5];

        final int ntinterp = tinterp.length;
        final double[] s = new double[ntinterp];
        for (int i = 0; i < ntinterp; i++) {
            s[i] = (tinterp[i] - t) / h;
        }
        // rows hold 1, 2s, 3s^2, 4s^3
        final double[][] cumprodS = new double[4][ntinterp];
        // These rows are the s-derivatives of s..s^4. Row 2 is s * 1.5 * 2s = 3s^2 and row 3 is s
        // * 4/3 * 3s^2 = 4s^3, so s = 0.5 gives 1, 1, 0.75 and 0.5.
        cumprodS[0] = new double[ntinterp];
        Arrays.fill(cumprodS[0], 1);
        cumprodS[1] = s.clone();
        for (int i = 0; i < ntinterp; i++) {
            cumprodS[1][i] *= 2;
        }
        cumprodS[2] = s.clone();
        for (int i = 0; i < ntinterp; i++) {
            cumprodS[2][i] *= 1.5 * cumprodS[1][i];
        }
        cumprodS[3] = s.clone();
        for (int i = 0; i < ntinterp; i++) {
            cumprodS[3][i] *= 4.0 / 3.0 * cumprodS[2][i];
        }

        // There is no factor h here, because d/dt = (1/h) d/ds cancels the h that multiplies the
        // solution polynomial.
        final double[][] ypinterp = new Matrix(f).transpose().times(BI).times(new Matrix(cumprodS)).transpose().getArray();

        // The unrestricted values are recomputed, because only they show where a clamp acted.
        final double[][] yinterp = yinterpNegative(tinterp, t, y, tnew, ynew, h, f, BI);
        if (idxNonNegative != null) {
            for (int i = 0; i < yinterp.length; i++) {
                for (int j = 0; j < idxNonNegative.length; j++) {
                    if (yinterp[i][idxNonNegative[j]] < 0.0) {
                        ypinterp[i][idxNonNegative[j]] = 0.0;
                    }
                }
            }
        }
        // The derivative is zeroed outside the saturation band, matching the flat clamped solution
        // there.
        if (LowerSaturationLimit != null && UpperSaturationLimit != null) {
            for (int i = 0; i < yinterp.length; i++) {
                for (int j = 0; j < LowerSaturationLimit.length; j++) {
                    if (yinterp[i][j] < LowerSaturationLimit[j] || yinterp[i][j] > UpperSaturationLimit[j]) {
                        ypinterp[i][j] = 0.0;
                    }
                }
            }
        }
        return ypinterp;
    }
}
