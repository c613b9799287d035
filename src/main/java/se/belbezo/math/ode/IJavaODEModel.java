package se.belbezo.math.ode;

import se.belbezo.math.common.IJavaModel;

public interface IJavaODEModel extends IJavaModel, ODE {
	/** Returns the inital conditions of the model.<br>
	 * The dimension of the initial condition array should be equal to the number of states.
	 * @return An array of doubles containing the values of the initial states.
	 */
	double[] getInitialConditions();

	/**
	 * Sets up the model's delay buffer from time t and states y.
	 */
	void initDelayBuffer(double t, double[] y);
}
