package se.belbezo.math.ode.integrators;

import java.util.List;

import se.belbezo.math.common.IAbortable;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.message.ISolverMessage;

/**
 * An integrator that can be aborted through IAbortable. Time and state are read back after
 * integrate.
 */
public interface IODEIntegrator extends IAbortable {

	/**
	 * Modes of output functionality
	 */
	static enum EOutputMode {
		/**
		 * calls the 'outputfcn' function at only the accepted steps of the solver and
		 * the initial and ending points
		 */
		Accepted,
		/**
		 * calls the 'outputfcn' function only at specified time points.
		 */
		Specified,
		/**
		 * calls the 'outputfcn' function at all accepted steps of the solver as well
		 * as at the specified time points.
		 */
		All;

	}

	/**
	 * Failures are reported as SolverException. getLogEntries collects any warnings.
	 */
	void integrate(double[] y) throws SolverException;

	/**
	 * Get the current time of the system. This also gives the time of the latest
	 * successful integration.
	 * 
	 * @return the time variable.
	 */
	double getTime();

	/**
	 * Get the current state vector.
	 * 
	 * @return the state vector.
	 */
	double[] getStateVector();

	/**
	 * Provide solution statistics.
	 */
	String getStatistics();

	/**
	 * Subclasses can provide warnings or errors in this list.
	 */
	List<ISolverMessage> getLogEntries();

}
