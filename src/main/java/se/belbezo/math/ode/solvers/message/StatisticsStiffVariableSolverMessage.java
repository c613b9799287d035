/*
 * Carries six counters from one solve: successful steps, failed attempts, function evaluations,
 * partial derivatives, LU decompositions and linear-system solutions, and presents them either as
 * parallel name and value arrays or as one text line per counter. Any two instances of this class
 * merge by adding every counter, so totals over several solves can be shown as one message.
 */
package se.belbezo.math.ode.solvers.message;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StatisticsStiffVariableSolverMessage
    implements ISolverMessage
{

    public StatisticsStiffVariableSolverMessage(int nsteps, int nfailed, int nfevals, int npds, int ndecomps, int nsolves)
    {
        this.nsteps = nsteps;
        this.nfailed = nfailed;
        this.nfevals = nfevals;
        this.npds = npds;
        this.ndecomps = ndecomps;
        this.nsolves = nsolves;
    }

    public Object[] getProperties()
    {
        // Order must stay aligned with propertyNames, which pairs each label with the value at the
        // same index.
        Object retVal[] = {
            new Integer(nsteps), new Integer(nfailed), new Integer(nfevals), new Integer(npds), new Integer(ndecomps), new Integer(nsolves)
        };
        return retVal;
    }

    public String[] getPropertyNames()
    {
        return propertyNames;
    }

    public String getDetails()
    {
        // No details text; null is returned, so display code has to fall back to the title or
        // properties.
        return null;
    }

    public String getTitle()
    {
        return "Statistics";
    }

    public String toString()
    {
        // The StringWriter collects the printf output; each line ends in \n whatever the platform
        // line separator is.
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
        out.printf("%d partial derivatives\n", new Object[] {
            Integer.valueOf(npds)
        });
        out.printf("%d LU decompositions\n", new Object[] {
            Integer.valueOf(ndecomps)
        });
        out.printf("%d solutions of linear systems\n", new Object[] {
            Integer.valueOf(nsolves)
        });
        return w.toString();
    }

    public boolean canMergeWith(ISolverMessage message)
    {
        if(message instanceof StatisticsStiffVariableSolverMessage)
            return true;
        else
            return false;
    }

    public void mergeWith(ISolverMessage message)
    {
        if(message instanceof StatisticsStiffVariableSolverMessage)
        {
            StatisticsStiffVariableSolverMessage m = (StatisticsStiffVariableSolverMessage)message;
            // Each sum is plain int arithmetic and wraps silently past Integer.MAX_VALUE.
            nsteps += m.nsteps;
            nfailed += m.nfailed;
            nfevals += m.nfevals;
            npds += m.npds;
            ndecomps += m.ndecomps;
            nsolves += m.nsolves;
        }
    }

    int nsteps;
    int nfailed;
    int nfevals;
    int npds;
    int ndecomps;
    int nsolves;
    /**
     * Shared by all instances and returned directly by getPropertyNames.
     */
    private static final String propertyNames[] = {
        "Successful steps", "Failed attempts", "Function evaluations", "Partial derivatives", "LU decompositions", "Solutions of linear systems"
    };

}
