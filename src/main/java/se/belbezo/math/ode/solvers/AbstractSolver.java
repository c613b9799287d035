package se.belbezo.math.ode.solvers;

import java.util.ArrayList;
import java.util.List;

import se.belbezo.math.ode.ISolver;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.solvers.message.ISolverMessage;
import se.belbezo.math.ode.solvers.message.PlainSolverMessage;

/**
 * Base implementation of ISolver interface. Provides common methods for
 * different solvers
 * 
 */
public abstract class AbstractSolver implements ISolver {
	
	/**
	 * The log keeps at most 100 entries; later messages are dropped silently, not rotated.
	 */
	private static final int MAXIMUM_LOG_SIZE = 100;
	private final List<ISolverMessage> log = new ArrayList<ISolverMessage>();

	/**
	 * Log a plain string.
	 */
	protected void log(String message) {
		log(new PlainSolverMessage(message));
	}

	protected void log(ISolverMessage message) {
		if (log.size() < MAXIMUM_LOG_SIZE)
			log.add(message);
	}

	/**
	 * Get all log messages
	 */
	public String getLog() {
		StringBuilder builder = new StringBuilder();
		for (ISolverMessage message : log) {
			builder.append(message.toString()).append('\n');
		}
		return builder.toString();
	}

	public List<ISolverMessage> getLogEntries() {
		// Returns the live list, so changes by the caller alter the log and count toward the
		// 100-entry cap.
		return log;
	}

	/**
	 * Hook for ensuring that there is enough free memory; does nothing by
	 * default.
	 * 
	 * @throws SolverException
	 *             if the available memory cannot be made large enough.
	 */
	public void checkMemory() throws SolverException {

	}
}
