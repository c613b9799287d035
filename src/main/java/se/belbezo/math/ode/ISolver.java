package se.belbezo.math.ode;

import java.io.Serializable;
import java.util.List;

import se.belbezo.math.ode.solvers.message.ISolverMessage;

/**
 * Common contract for the solvers. Because it extends Serializable, fields of implementations must
 * be serializable or transient for the object to be written.
 */
public interface ISolver extends Serializable{
	void setOutputOption(OutputOption solverOption);
	
	//Solves the ODE system
	void solve() throws SolverException;
	
	//returns the current simulation time
	double getTime();
	
	//Sets the timespan
	void setTspan(double[] tspan);
	
	//Sets the init conditions
	void setY0(double[] y0);
	
	//Sets the stop flag
	void setStopFlag(Boolean stopFlag);

	/** Collect and store statistics about the run.
	 * @param b - boolean true if the solver shall collect statistics.
	 */
	void stats(boolean b);
	
	/** Does this ISolver collect statistics of the run?
	 * @return boolean, true if the solver does collect statistics.
	 * False otherwise.
	 */
	boolean stats();
	
	/** Generates statistics for the run if any.
	 * @return {@link String} with the solver statistics.
	 */
	String getStatistics();

	/** Extract logs from the solver.
	 * @return - {@link String} with the solver log.
	 */
	String getLog();

	/** Gets the log entries if any.
	 * @return {@link List} of {@link ISolverMessage}.
	 */
	List<ISolverMessage> getLogEntries();

	/** Defines different options available in the solver for retrieving
	 * results arising from numerical integration. */
    enum OutputOption {
		/** Returns the solver output at the steps provided by the solver itself. */
		RefinedOutput,
		
		/** Returns the solver output at the steps provided by the solver itself,
		 *  and in addition at additional output times. */
		AdditionalOutput,
        
		/** Returns the solution at specified times. */
		SpecifiedOutput
	}
}
