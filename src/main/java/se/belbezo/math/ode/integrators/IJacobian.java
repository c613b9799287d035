/*
 * Contract for computing a Jacobian, reading it back, and requesting a stop.
 */
package se.belbezo.math.ode.integrators;

public interface IJacobian<T> {

	int dFdy(double t, double[] y, double[] Fvalue, double[] thresh);

	T getJacobian();

	void setStopFlag(Boolean stopFlag);

}
