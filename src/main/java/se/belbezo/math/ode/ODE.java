/*
 * Model callbacks: derivative evaluation at (t, y), plus notifications for output and accepted
 * points.
 */
package se.belbezo.math.ode;

public interface ODE {

	double[] feval(double t, double[] y);

	void outputFcn(double t, double[] y);

	void acceptedFcn(double t, double[] y);

}
