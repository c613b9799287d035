package se.belbezo.math.ode;

/**
 * Unchecked, since it extends ArithmeticException. The state is -1 when not given.
 */
public class SolverException extends ArithmeticException {
	public static final String NaN="NaN";//!< NaN found
	public static final String INFINITY="Infinity";//!< Infinity found
	public static final String TOL="IntegrationTolNotMet";//!< Cannot meet tolerance for integrator
	public static final String TIMED_OUT="Timed out";//!< Integration has timed out
	
	private static final long serialVersionUID = 1L;
	private final String type;
	private final int state;
	
	public SolverException(String message) {
		this(message,null);
	}
	
	public SolverException(String message, String type) {
		this(message,type,-1);
	}
	
	public SolverException(String message, String type, int state) {
		super(message);
		this.type=type;
		this.state=state;
	}
	
	public SolverException(String solver, String type, String message) {
		this(solver,type,message,-1);
	}
	
	/**
	 * Builds "solver: type\nmessage", for example "odezero: LostEvent\nan event disappeared
	 * (internal error)".
	 */
	public SolverException(String solver, String type, String message, int state) {
		this(solver+": "+type+"\n"+message,type,state);
	}

	/**
	 * @return type of exception
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return state at integration point of exception
	 */
	public int getState() {
		return state;
	}
}
