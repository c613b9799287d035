/*
 * Warns that a named matrix is singular at a given solver time; two warnings merge only when both
 * the name and the time match, so repeats at one time collapse into one.
 */
package se.belbezo.math.ode.solvers.message;

public class SingularMatrixWarningMessage implements ISolverMessage
{

    public SingularMatrixWarningMessage(String text, double t)
    {
        this.text = text;
        time = t;
    }

    public String[] getPropertyNames()
    {
        return propertyNames;
    }

    public Object[] getProperties()
    {
        Object retVal[] = {
            new Double(time)
        };
        return retVal;
    }

    public String toString()
    {
        return "Warning: " + text + " is singular at time " + time + ".";
    }

    private String text;
    private double time;
    private static String propertyNames[] = {
        "Time"
    };

    public String getTitle()
    {
        return "Warning";
    }

    public String getDetails()
    {
        return text + " is singular.";
    }

    public boolean canMergeWith(ISolverMessage message)
    {
        if(message instanceof SingularMatrixWarningMessage)
        {
            SingularMatrixWarningMessage log = (SingularMatrixWarningMessage)message;
            // Double.equals compares bit patterns, so NaN times match each other while 0.0 and
            // -0.0 do not; the other time is boxed for the call.
            return text.equals(log.text) && (new Double(time)).equals(log.time);
        } else
        {
            return false;
        }
    }

    public void mergeWith(ISolverMessage message)
    {
    }
}
