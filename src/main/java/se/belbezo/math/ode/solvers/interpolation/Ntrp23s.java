package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

/**
 * Quadratic output for one ode23s step. s = (tinterp - t) / h runs from 0 at t to 1 at t + h, and
 * h must be nonzero.
 */
public class Ntrp23s extends AbstractNtrp {
	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y,
							  double tnew, double[] ynew, Object... args)
	{//% Evaluate the solution computed with the ode23s solver at specified points.
		//% Arguments: h, k1, k2
		//*** In ode23s, h is the full step just accepted
		final double h  = (Double) args[0];
		final double[] k1 = (double[]) args[1];
		final double[] k2 = (double[]) args[2];

		final int neq = y.length;
		final double[][] yinterp = new double[tinterp.length][neq];

		//%coefficients for the output scheme
		final double d = 1 / (2 + Math.sqrt(2));
		// d is about 0.2929 and 1 - 2d about 0.4142, so e is about 2.414 * h.
		final double e = h / (1 - 2 * d);

		for (int i = 0; i < tinterp.length; i++) {
			final double s = (tinterp[i] - t) / h;
			//Evaluate the quadratic in s for the function response
			final double p1 = s * (1 - s) * e;
			// At s = 1, p1 is 0 and p2 equals h, so the value there is y + h * k2.
			final double p2 = s * (s - 2 * d) * e;
			for (int j = 0; j < neq; j++) {
				yinterp[i][j] = y[j] + k1[j] * p1 + k2[j] * p2;
			}
		} //% for loop
		return yinterp;
	}

	@Override
	public double[][] ypinterp(double[] tinterp, double t, double[] y,
			  double tnew, double[] ynew, Object... args)
	{//% Evaluate the derivative of the solution computed with the ode23s solver
		//% at specified points.
		//% Arguments: h, k1, k2
		//*** In ode23s, h is the full step just accepted
		final double h  = (Double) args[0];
		final double[] k1 = (double[]) args[1];
		final double[] k2 = (double[]) args[2];

		final int neq = y.length;
		final double[][] ypinterp = new double[tinterp.length][neq];

		//%coefficients for the output scheme
		final double d = 1 / (2 + Math.sqrt(2));
		final double e = h / (1 - 2 * d);

		for (int i = 0; i < tinterp.length; i++) {
			final double s = (tinterp[i] - t) / h;
			//Evaluate the derivative with respect to t of the quadratic in s
			final double dp1 = (e / h) * (1 - 2 * s);
			// These are the s-derivatives of p1 and p2 divided by h, which turns them into slopes
			// in t.
			final double dp2 = (e / h) * 2 * (s - d);
			for (int j = 0; j < neq; j++) {
				ypinterp[i][j] = k1[j] * dp1 + k2[j] * dp2;
			}
		} //% for loop
		return ypinterp;
	}
}
