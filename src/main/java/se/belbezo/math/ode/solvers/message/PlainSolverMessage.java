/*
 * Wraps one free-text solver message whose title and details are fixed labels while toString
 * returns the wrapped text; two such messages merge only when their texts are equal.
 */
package se.belbezo.math.ode.solvers.message;

public class PlainSolverMessage implements ISolverMessage
{

    public String toString()
    {
        return details;
    }

    public String[] getPropertyNames()
    {
        return new String[0];
    }

    public Object[] getProperties()
    {
        return new Object[0];
    }

    public String getDetails()
    {
        return "Solver says:";
    }

    public String getTitle()
    {
        return "Information";
    }

    public boolean canMergeWith(ISolverMessage message)
    {
        if(message instanceof PlainSolverMessage)
        {
            PlainSolverMessage log = (PlainSolverMessage)message;
            return details.equals(log.details);
        } else
        {
            return false;
        }
    }

    /**
     * Nothing to combine: mergeable messages hold equal text, so keeping this one is enough.
     */
    public void mergeWith(ISolverMessage message)
    {
    }

    private String details;

    public PlainSolverMessage(String message)
    {
        details = message;
    }
}
