/*
 * Interpolates a state vector at one time or at several times.
 */
package se.belbezo.math.ode.integrators;

public interface IInterpolator {

	double[] yinterp(double t, double tNew, double[] ynew);

	double[][] yinterp(double[] times, double tNew, double[] ynew);

}
