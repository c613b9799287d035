/*
 * Wraps an ODE so its derivatives pass through the constraint, which zeroes negative derivatives
 * of constrained states at or below zero; the callbacks are forwarded unchanged.
 */
package se.belbezo.math.ode.integrators;

import se.belbezo.math.ode.ODE;

public class PositiveConstraintWrapper implements ODE {

	private final ODE ode;
	private final PositiveConstraint constraint;

	public PositiveConstraintWrapper(ODE ode, PositiveConstraint constraint) {
		this.ode = ode;
		this.constraint = constraint;
	}

	@Override
	public void acceptedFcn(double t, double[] states) {
		this.ode.acceptedFcn(t, states);
	}

	@Override
	public double[] feval(double t, double[] states) {
		// The constraint edits the array that the wrapped feval produced and returns that same
		// array.
		return this.constraint.constrainDerivatives(states, this.ode.feval(t, states));
	}

	@Override
	public void outputFcn(double t, double[] states) {
		this.ode.outputFcn(t, states);
	}

}
