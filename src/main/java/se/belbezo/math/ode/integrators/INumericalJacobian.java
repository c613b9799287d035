/*
 * Extends the Jacobian contract with access to the ODE being differentiated.
 */
package se.belbezo.math.ode.integrators;

import se.belbezo.math.ode.ODE;

public interface INumericalJacobian<T> extends IJacobian<T> {

	void setODE(ODE ode);

	ODE getODE();

}
