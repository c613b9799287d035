/*
 * Records three solver counters, successful steps, failed attempts and function evaluations, and
 * shows them as aligned name and value arrays or as three text lines. Instances of this class
 * merge by summing each counter, e.g. 40 steps plus 25 steps become 65.
 */
package se.belbezo.math.ode.solvers.message;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StatisticsVariableSolverMessage
    implements ISolverMessage
{

    public StatisticsVariableSolverMessage(int nsteps, int nfailed, int nfevals)
    {
        this.nsteps = nsteps;
        this.nfailed = nfailed;
        this.nfevals = nfevals;
    }

    public Object[] getProperties()
    {
        // Values sit at the same indexes as their labels in propertyNames.
        Object retVal[] = {
            new Integer(nsteps), new Integer(nfailed), new Integer(nfevals)
        };
        return retVal;
    }

    public String[] getPropertyNames()
    {
        return propertyNames;
    }

    public String getDetails()
    {
        // No details text: returns null.
        return null;
    }

    public String getTitle()
    {
        return "Statistics";
    }

    public String toString()
    {
        // Output goes into an in-memory StringWriter and is returned as one string with a trailing
        // newline.
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        out.printf("%d successful steps\n", new Object[] {
            Integer.valueOf(nsteps)
        });
        out.printf("%d failed attempts\n", new Object[] {
            Integer.valueOf(nfailed)
        });
        out.printf("%d function evaluations\n", new Object[] {
            Integer.valueOf(nfevals)
        });
        return w.toString();
    }

    public boolean canMergeWith(ISolverMessage message)
    {
        if(message instanceof StatisticsVariableSolverMessage)
            return true;
        else
            return false;
    }

    public void mergeWith(ISolverMessage message)
    {
        // A message of any other type is ignored, leaving the counters unchanged.
        if(message instanceof StatisticsVariableSolverMessage)
        {
            StatisticsVariableSolverMessage m = (StatisticsVariableSolverMessage)message;
            nsteps += m.nsteps;
            nfailed += m.nfailed;
            nfevals += m.nfevals;
        }
    }

    int nsteps;
    int nfailed;
    int nfevals;
    private static final String propertyNames[] = {
        "Successful steps", "Failed attempts", "Function evaluations"
    };

}
