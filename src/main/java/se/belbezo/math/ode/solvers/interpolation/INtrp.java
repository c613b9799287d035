package se.belbezo.math.ode.solvers.interpolation;

/**
 * Interpolation within one step from t to tnew. The meaning and order of varargin differ per
 * implementation. Entries are read by position and cast, so a caller must pass exactly the layout
 * the chosen implementation expects; a wrong type fails with ClassCastException.
 */
public interface INtrp {
	/**
	 * Evaluates the solution y at time tinterp.
	 * 
	 * @param tinterp
	 *            interpolation time point.
	 * @param t
	 *            left side time point (start of integration step)
	 * @param y
	 *            solution at left side time point
	 * @param tnew
	 *            right side time point (end of integration step)
	 * @param ynew
	 *            solution at right side time point
	 * @param varargin
	 *            extra parameters that are needed for some interpolation
	 *            methods.
	 * @return vector with interpolants.
	 */
	double[] yinterp(double tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin);

	/**
	 * Evaluates the solution y at times tinterp.
	 * 
	 * @param tinterp
	 *            an array with at least one element.
	 * @param t
	 *            left side time point (start of integration step)
	 * @param y
	 *            solution at left side time point
	 * @param tnew
	 *            right side time point (end of integration step)
	 * @param ynew
	 *            solution at right side time point
	 * @param varargin
	 *            extra parameters that are needed for some interpolation
	 *            methods.
	 * @return array with interpolants.
	 */
	double[][] yinterp(double[] tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin);

	/**
	 * Evaluates the derivative y' at time tinterp.
	 * 
	 * @param tinterp
	 *            interpolation time point.
	 * @param t
	 *            left side time point (start of integration step)
	 * @param y
	 *            solution at left side time point
	 * @param tnew
	 *            right side time point (end of integration step)
	 * @param ynew
	 *            solution at right side time point
	 * @param varargin
	 *            extra parameters that are needed for some interpolation
	 *            methods.
	 * @return vector with interpolants.
	 */
	double[] ypinterp(double tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin);

	/**
	 * Evaluates the derivative y' at times tinterp.
	 * 
	 * @param tinterp
	 *            an array with at least one element.
	 * @param t
	 *            left side time point (start of integration step)
	 * @param y
	 *            solution at left side time point
	 * @param tnew
	 *            right side time point (end of integration step)
	 * @param ynew
	 *            solution at right side time point
	 * @param varargin
	 *            extra parameters that are needed for some interpolation
	 *            methods.
	 * @return array with interpolants.
	 */
	double[][] ypinterp(double[] tinterp, double t, double[] y, double tnew,
			double[] ynew, Object... varargin);
}
