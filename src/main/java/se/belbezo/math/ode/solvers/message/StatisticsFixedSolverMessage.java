/*
 * Holds step and function-evaluation counts and renders them as a property list or as text. Any
 * two instances of this class merge by summing both counters, so several runs can be reported as
 * one total.
 */
package se.belbezo.math.ode.solvers.message;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StatisticsFixedSolverMessage
    implements ISolverMessage
{

    public StatisticsFixedSolverMessage(int nsteps, int nfevals)
    {
        this.nsteps = nsteps;
        this.nfevals = nfevals;
    }

    public Object[] getProperties()
    {
        // Same order as propertyNames: steps first, then evaluations.
        Object retVal[] = {
            new Integer(nsteps), new Integer(nfevals)
        };
        return retVal;
    }

    public String[] getPropertyNames()
    {
        return propertyNames;
    }

    public String getDetails()
    {
        // No details text; callers get null and must rely on the title, properties or toString.
        return null;
    }

    public String getTitle()
    {
        return "Statistics";
    }

    public String toString()
    {
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        out.printf("%d successful steps\n", new Object[] {
            Integer.valueOf(nsteps)
        });
        out.printf("%d function evaluations\n", new Object[] {
            Integer.valueOf(nfevals)
        });
        return w.toString();
    }

    public boolean canMergeWith(ISolverMessage message)
    {
        if(message instanceof StatisticsFixedSolverMessage)
            return true;
        else
            return false;
    }

    public void mergeWith(ISolverMessage message)
    {
        if(message instanceof StatisticsFixedSolverMessage)
        {
            StatisticsFixedSolverMessage m = (StatisticsFixedSolverMessage)message;
            // Plain int sums; each counter wraps silently past Integer.MAX_VALUE.
            nsteps += m.nsteps;
            nfevals += m.nfevals;
        }
    }

    int nsteps;
    int nfevals;
    private static final String propertyNames[] = {
        "Successful steps", "Function evaluations"
    };

}
