package se.belbezo.math.ode;

import se.belbezo.math.common.IJavaModel2;

/**
 * Counterpart of IJavaODEModel built on IJavaModel2. It adds setters for states, batch number,
 * batch mode and discrete time points, and has no initDelayBuffer.
 */
public interface IJavaODEModel2 extends IJavaModel2, ODE {
	/** Returns the inital conditions of the model.<br>
	 * The dimension of the initial condition array should be equal to the number of states.
	 * @return An array of doubles containing the values of the initial states.
	 */
	double[] getInitialConditions();
	
	/** Sets the model new states.
	 * @param states double[], the new states.
	 */
	void setStates(double[] states);
	/** Sets the current batch number of the overall run.
	 * @param i int, the current batch number.
	 */
	void setBatchNumber(int i);
	/** Is it in batch mode or not?
	 * @param b boolean, true if it is in batch mode. False otherwise.
	 */
	void setBatchMode(boolean b);
	/** Sets the grid points for discrete event handling.
	 * @param grid double[], with grid points.
	 */
	void setDiscreteTimePoints(double[] grid);
}
