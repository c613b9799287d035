/*
 * Solver exception that also keeps an identifier and a time; its message reads the id, then the
 * type, then the time.
 */
package se.belbezo.math.ode;

public class EvaluationException extends SolverException {

	private final String id;
	private final double time;

	public EvaluationException(String id, double time, String type) {
		super(id+": "+type+" at "+time, type);
		this.id=id;
		this.time=time;
	}
	
	public String getId() {
		return id;
	}

	public double getTime() {
		return time;
	}

}
