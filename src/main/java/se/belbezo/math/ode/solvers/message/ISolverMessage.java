/*
 * Solver messages expose a title, details, name/value property pairs, and can fold a compatible
 * message into themselves.
 */
package se.belbezo.math.ode.solvers.message;

public interface ISolverMessage
{

    public abstract String getTitle();

    public abstract String getDetails();

    public abstract String[] getPropertyNames();

    public abstract Object[] getProperties();

    public abstract boolean canMergeWith(ISolverMessage message);

    public abstract void mergeWith(ISolverMessage message);
}
