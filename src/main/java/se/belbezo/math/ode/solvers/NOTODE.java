/*
 * Steps the time t from the first to the last entry of tspan in variable-size steps without
 * changing the state vector y, sending y to the writer and to the ODE's output and accepted
 * callbacks at times chosen by outputOption. Each step is bounded between hmin and hmax, the last
 * one is stretched or shrunk to land exactly on the final time, and an optional event function can
 * end the run early at a root found by TimeZero. The counter nsteps is reset by solve and reported
 * by getStatistics, so statistics reflect only the latest run.
 */
package se.belbezo.math.ode.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.math.common.TimeZero;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.SolverException;

public class NOTODE extends AbstractVariableStepSolver
{
    private static final long serialVersionUID = 1L;
    // number of successful steps
    
    int nsteps = 0;
    
    @Override public void solve() throws SolverException {
        nsteps = 0;

        // TIMESTEP LOOP
        boolean stop  = false;
        int ntspan = tspan.length;
        double t0     = tspan[0];
        double tfinal = tspan[ntspan-1];
    	// Starts at 2 because tspan[next-1] is the next output time and tspan[0] is the start
    	// time, which is not emitted again.
    	int    next   = 2;
        double tdir   = Math.signum (tfinal - t0);
        // The floor is a few rounding units relative to |t|, so it is 0 when t0 is 0 and only
        // hmintry then gives a positive minimum.
        double hmin   = 16.0*Math.ulp(1.0)*Math.abs(t0);
    	if (hmintry>0) { hmin = Math.max(hmin, hmintry); }
        double hmax, absh;
        
        // Example: tspan from 0 to 10 with no hmaxtry gives hmax = 1.0, and absh starts at 1.0.
        if (hmaxtry < 0.0) {
    		//if user hasn't given a value for hmax, default hmax is 0.1*(tfinal-t0)
    		hmax = Math.abs (0.1*(tfinal - t0));
    	} else {
    		// otherwise choose the smallest value of hmaxtry and abs(tfinal-t0)
    		hmax = Math.min(hmaxtry,  Math.abs (tfinal - t0) );
    	}
        
    	absh = Math.max ( hmin, hmax); // absh cannot be smaller than hmin

        if (haveEventFcn)
        {
            event.value(t0,y);
        }
        
        t = t0;
        if (storeInitialCondition)
        {
            writer.write ( t, y);
            ode.outputFcn( t, y);
            ode.acceptedFcn (t, y);
        }

        // THE MAIN LOOP
        boolean done = false;
        
        while (!done && !stopFlag)
        {
            // Compute the step size h from absh. Check
            // if it is the last step (resizing it if necessary).
        	hmin = 16.0*Math.ulp(1.0)*Math.abs(t);
	    	if (hmintry > 0) {
	    		hmin = Math.max(hmin, hmintry);
	    	}
	    	absh = Math.min(hmax, Math.max(hmin, absh));    // keep the step size between hmin and hmax
	    	
            double h = tdir * absh;
            // The 1.1 factor avoids a tiny trailing step: at t = 8.95 with absh 1.0 the remaining
            // 1.05 is taken as one step instead of 1.0 then 0.05.
            if (1.1*absh >= Math.abs(tfinal - t))
            {
                // Last step
                h = tfinal - t;
                absh = Math.abs(h);
                done = true;
            }
            
            // One step of the NOTODE method.
            double tnew = done ? tfinal : t + h;
            // Recomputed so h is exactly the time difference that is output, whatever rounding t +
            // h introduced.
            h = tnew - t;
            ++nsteps;

            if (haveEventFcn)
            {
                List<Double> tout = new ArrayList<Double>();
                // On a stop event the last time in tout becomes the step end, so the step is
                // shortened to the event and the loop ends after output.
                stop = TimeZero.eval(event, t, tnew, tout);
                if (stop)
                {   // Adjust tnew so that it is equal to the event
                    // time te
                    double te = tout.get (tout.size()-1);
                    tnew = te;
                    h = tnew - t;
                    done = true;
                }
            }

            /** Output values */
            switch (outputOption)
            {
            case RefinedOutput:
                if (refine > 1)
                {
                    for (int i = 0; i < refine-1; ++i)
                    {
                        // Example: refine 4 on a step from 0 to 1 emits 0.25, 0.5 and 0.75 before
                        // 1.
                        double tref = t + (tnew-t)*(i+1.0)/refine;
                        writer.write (tref, y);
                        ode.outputFcn(tref, y);
                        ode.acceptedFcn(tref, y);
                    }
                    // The final point reaches the writer only when storeFinalValue is set, but the
                    // callbacks still receive it.
                    if (!done || storeFinalValue)
                    {
                        writer.write ( tnew, y);
                    }
                    ode.outputFcn(tnew, y);
                    ode.acceptedFcn (tnew, y);
                }
                else
                {
                    if (!done || storeFinalValue)
                    {
                        writer.write ( tnew, y);
                    }
                    ode.outputFcn(tnew, y);
                    ode.acceptedFcn (tnew, y);
                }
                break;
            case AdditionalOutput:
                while (next <= ntspan)
                {
                    // Multiplying by tdir makes the "not yet reached" test work for decreasing
                    // time as well.
                    if (tdir * (tnew-tspan[next-1]) < 0) { break; } // Output time not reached yet
                    // A tspan time equal to tnew is skipped here because tnew is emitted just
                    // after the loop.
                    if (tspan[next-1] != tnew)
                    {
                        writer.write   (tspan[next-1], y);
                        ode.outputFcn  (tspan[next-1], y);
                        ode.acceptedFcn(tspan[next-1], y);
                    }
                    ++next;
                }
                if (!done || storeFinalValue)
                {
                    writer.write (tnew, y);
                }
                ode.outputFcn  (tnew, y);
                ode.acceptedFcn(tnew, y);
                break;
            case SpecifiedOutput:
                while (next <= ntspan)
                {
                    if (tdir * (tnew-tspan[next-1]) < 0)
                    {
                        // A stop event before the next tspan time still emits the event time.
                        if (haveEventFcn && stop)
                        {
                            if (!done || storeFinalValue)
                            {
                                writer.write (tnew, y);
                            }
                            ode.outputFcn(tnew, y);
                        }
                        break;
                    }
                    else if (tspan[next-1] == tnew)
                    {
                        // next < ntspan still writes a matching tspan point on the last step when
                        // it is not the final tspan entry.
                        if (!done || storeFinalValue || next < ntspan)
                        {
                            writer.write (tnew, y);
                        }
                        ode.outputFcn(tnew, y);
                    }
                    else
                    {
                        writer.write (tspan[next-1], y);
                        ode.outputFcn(tspan[next-1], y);
                        ode.acceptedFcn(tspan[next-1], y);
                    }
                    ++next;
                }
                // The accepted callback gets every step end, even when nothing was written for it.
                ode.acceptedFcn (tnew, y);
                break;
            }
            
            if (!done)
            {
                t = tnew;
            }
            else if (stop)
            {
                // Events are performed only after the output for the event time has been emitted.
                event.performEvents();
                t = tnew;
                break;
            }
            else
            {
                t = tnew;
                break;
            }
        }
    }

    @SuppressWarnings("resource")
     @Override public String getStatistics()
    {
        StringWriter w = new StringWriter();
        PrintWriter  out = new PrintWriter (w);
        // Counts every loop iteration, including a final step shortened to tfinal or to an event.
        out.printf("%d successful steps\n",nsteps);
        return w.toString();
     }
     
    public NOTODE (ODE ode, ODEWriter writer, double tspan[], double y0[])
    {
        // Passes default tolerances of 1e-6 and 1e-3 and a null initial state.
        this (ode, writer, tspan, null, 1.e-6, 1.e-3);
    }
    
    public NOTODE (ODE ode, ODEWriter writer, double tspan[], double y0[], double abstol, double reltol)
    {
        this (ode, writer, tspan, null, null, reltol);
    }
    
    public NOTODE (ODE ode, ODEWriter writer, double tspan[], double y0[], double abstol[], double reltol)
    {
        this.ode = ode;
        this.tspan = tspan.clone();
        this.writer = writer;
        // The state is an empty array, so every output carries a zero-length y.
        y = new double[0];
    }

    
}
