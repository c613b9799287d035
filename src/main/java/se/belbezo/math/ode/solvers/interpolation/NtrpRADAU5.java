package se.belbezo.math.ode.solvers.interpolation;

import se.belbezo.math.ode.AbstractNtrp;

public class NtrpRADAU5 extends AbstractNtrp {

	@Override
	public double[][] yinterp(double[] tinterp, double t, double[] y, double tnew, double[] ynew, Object... args) {
		// Evaluate the collocation polynomial of the RADAU5 step at specified points.
		// Arguments: h, cont0, cont1, cont2
		final double h  = (Double) args[0];
		final double[] cont0 = (double[]) args[1];
		final double[] cont1 = (double[]) args[2];
		final double[] cont2 = (double[]) args[3];

		final int ntinterp = tinterp.length;
		final double[][] yinterp = new double[ntinterp][];
		// collocation nodes shifted relative to the right end point tnew
		final double c1m1 = (4.0 - Math.sqrt(6.0)) / 10.0 - 1.0;
		final double c2m1 = (4.0 + Math.sqrt(6.0)) / 10.0 - 1.0;

		for (int i = 0; i < ntinterp; i++) {
			// s runs from -1 at t to 0 at tnew. The last factor s makes s = 0 yield ynew exactly.
			final double s = (tinterp[i] - tnew) / h;
			// Cloning keeps cont2 unchanged. Row length follows cont2, not y.
			yinterp[i] = cont2.clone();
			for (int j = 0; j < yinterp[i].length; j++) {
				yinterp[i][j] = yinterp[i][j] * (s - c1m1) + cont1[j];
				yinterp[i][j] = yinterp[i][j] * (s - c2m1) + cont0[j];
				yinterp[i][j] = yinterp[i][j] * s + ynew[j];
			}
		}
		return yinterp;
	}

	@Override
	public double[][] ypinterp(double[] tinterp, double t, double[] y, double tnew, double[] ynew, Object... args) {
		// Derivative interpolation is not provided.
		return null;
	}// end ypinterp
}
