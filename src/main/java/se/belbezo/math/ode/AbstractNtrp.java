package se.belbezo.math.ode;

import se.belbezo.math.ode.solvers.interpolation.INtrp;

/**
 * Shared part of the interpolants: the single-point forms evaluate the array
 * forms at one time point.
 */
public abstract class AbstractNtrp implements INtrp {

    @Override
    public double[] yinterp(double tinterp, double t, double[] y, double tnew,
            double[] ynew, Object... varargin) {
        return yinterp(new double[] { tinterp }, t, y, tnew, ynew, varargin)[0];
    }

    @Override
    public double[] ypinterp(double tinterp, double t, double[] y, double tnew,
            double[] ynew, Object... varargin) {
        return ypinterp(new double[] { tinterp }, t, y, tnew, ynew, varargin)[0];
    }
}
