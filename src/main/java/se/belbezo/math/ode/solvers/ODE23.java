package se.belbezo.math.ode.solvers;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belbezo.math.linalg.MatrixUtil;
import se.belbezo.math.ode.AbstractVariableStepSolver;
import se.belbezo.math.ode.ODE;
import se.belbezo.math.ode.ODEWriter;
import se.belbezo.math.ode.ODEZero;
import se.belbezo.math.ode.SolverException;
import se.belbezo.math.ode.SolverUtil;
import se.belbezo.math.ode.solvers.interpolation.Ntrp23;
import se.belbezo.math.ode.solvers.message.StatisticsVariableSolverMessage;

/**
 * Runge-Kutta 2(3) solver for non-stiff ODE.
 *
 */
public class ODE23 extends AbstractVariableStepSolver {
	
	private static final long serialVersionUID = 1L;

    private int nsteps    = 0;
    private int nfailed   = 0;
    private int nfevals   = 0;  // Number of function evaluations

    /**
     * Step factors scale with (rtol/err)^(1/3); rtol 1e-3 gives rtol^pow = 0.1.
     */
    private static final double pow = 1.0/3.0;

    private static final double[] A = {1.0/2, 3.0/4, 1.0};
    private static final double[][] B =  {
        {1.0/2, 0.0, 0.0, 0.0},
        {0.0, 3.0/4, 0.0, 0.0},
        {2.0/9, 1.0/3, 4.0/9, 0.0}
    };
    /**
     * The weights sum to zero ((-5+6+8-9)/72), so a derivative that is the same at all four stages
     * gives zero estimated error.
     */
    private static final double[] E = {
		-5.0/72, 1.0/12, 1.0/9, -1.0/8
	};

    // Coefficients of the interpolant used between t and tnew
	private static final Matrix BI = new Matrix(new double[][] {
			{ 1, -4.0/3.0, 5.0/9.0 }, { 0, 1, -2.0/3.0 },
			{ 0, 4.0 / 3.0, -8.0/9.0 }, { 0, -1, 1.0 } });

    /**
     * Returns y + h*sum_j B[stage-2][j]*k[j] for stage 2 to 4. Zero entries in B hide the k rows
     * not yet computed in this attempt, which still hold values from the previous step.
     */
    private static double[] yStage(double[] y, double[][] k, double h, int stage) {
    	double[] kInd = new double[y.length];
    	for (int i = 0; i < y.length; i++) {
    		kInd[i] = 0;
        	for (int j = 0; j < 4; j++) {
    			kInd[i] += k[j][i]*h*B[stage-2][j];
    		}
    		kInd[i] += y[i];
    	}
    	return kInd;
    }
    
	public ODE23(ODE ode, ODEWriter writer, double[] tspan, double[] y0) {
		this(ode, writer, tspan, y0, 1e-6, 1e-3);
	}

	public ODE23(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double abstol, double rtol) {
		this(ode, writer, tspan, y0, AbstractVariableStepSolver.getAbsTolVector(abstol, y0.length), rtol);
	}
	
	public ODE23(ODE ode, ODEWriter writer, double[] tspan, double[] y0, double[] abstol, double rtol) {
		// Initialize fields
		this.t = tspan[0];
		this.ode = ode;
		this.tspan = tspan.clone();
		this.y0 = y0.clone();
		this.abstol = abstol.clone();
		this.rtol = rtol;
		this.writer = writer;
		setNtrp(new Ntrp23());
	}
	
    @Override
    public void solve() throws SolverException {
        
    	// Initialize statistics
    	nsteps    = 0;
        nfailed   = 0;
	    nfevals   = 0;

	    double[] valt = null;  // values of events functions at $t0$
        boolean stop = false;
        
	    final int ntspan = tspan.length;
	    final double t0 = tspan[0]; final double tfinal = tspan[ntspan-1];
	    // tspan needs at least two entries.
	    final double htspan = Math.abs(tspan[1]-tspan[0]);
    
	    // Counted from 1: tspan[next-1] is the next output time, so output starts at tspan[1].
	    int next = 2; // Index of next output time in tspan.

	    int neq = y0.length;  // Number of equations.
	    double tdir = Math.signum(tfinal - t0);

	    // 16 ulps of |t0|, e.g. t0 = 100 gives about 3.6e-13; with t0 = 0 this is zero unless
	    // hmintry is set.
	    double hmin = 16 * Math.ulp(1.0) * Math.abs(t0);
	    if (hmintry>0.0) {
	    	hmin = Math.max(hmin, hmintry);
	    }

	    double normy = 0, normynew = 0, threshold[];
	    if (normcontrol) {
	    	normy = MatrixUtil.norm(y0);
	    }

        // Set the tolerance vector to abstol/rtol
        threshold = new double[neq];
	    for (int i = 0; i < neq; i++) {
	        // Below this magnitude a component is judged by abstol instead of rtol; abstol 1e-6
	        // and rtol 1e-3 give 1e-3.
	        threshold[i] = abstol[i]/rtol;
	    }
	    
	    // initialize non-negativity constraint
	    boolean NNreset_f4 = false;
	    // This still reads the field; the local boolean declared next hides it from here on.
	    int[] idxNonNegative = SolverUtil.getIdxNonNegative(nonNegative);
	    boolean nonNegative = (idxNonNegative!=null);

	    double hmax;
	    if (hmaxtry<0.0) {
	    	// The default cap is a tenth of the span, e.g. a span from 0 to 10 gives hmax 1.
	    	hmax = Math.abs(0.1 * (tfinal - t0));  // Default
	    } else {  // hmaxtry > 0.0
	    	hmax = Math.min(hmaxtry, Math.abs(tfinal - t0));
	    }
	    
	    // First function evaluation and derivative approximations
        // initialize empty k array, will be set in the step execution block below
	    double[][] k = new double[4][neq];
	    // k[0] must hold f(t, y) before every attempt; after the first step it is copied from
	    // k[3].
	    k[0] = ode.feval(t0,y0); nfevals++;
	    for (int i = 1; i < 4; i++) {
	    	Arrays.fill(k[i], 0.0);
	    }

	    if (haveEventFcn) {
	      valt = event.value(t0, y0);      // value at t0
	    }

	    // Initialize the output y
	    t = t0;
	    y = y0.clone();

	    // Store the initial condition
		if (storeInitialCondition) {
	    	writer.write(t0, y0);
	    	ode.outputFcn(t0, y0);
	    	ode.acceptedFcn(t0, y0);
	    }

	    // Initialize first step size
        boolean done;
        
        double absh;
	    if (htry<0.0) {
			absh = Math.min(hmax, htspan);
			double rh = 0;  // The norm of the relative local error
			if (normcontrol) {
				// Norm control uses threshold[0] as one floor for all components.
				rh = MatrixUtil.norm(k[0]) / Math.max(normy, threshold[0]);
			} else {
				for (int i = 0; i < neq; i++) {
					rh = Math.max(rh, Math.abs(k[0][i]/Math.max(Math.abs(y0[i]), threshold[i])));
				}
			}
			// The step is capped so that absh*rh <= 1. With rtol 1e-3 the divisor is 0.08, so a
			// scaled slope of 10 gives rh 125 and caps absh at 0.008.
			rh = rh / (0.8 * Math.pow(rtol, pow));
			if ((absh*rh > 1.0)) {
				absh = 1.0 / rh;
			}
			absh = Math.max(absh, hmin);
	    } else {
	    	absh = Math.min(hmax, Math.max(hmin, htry));
	    }
	    done = false;
	    
	    /* THE MAIN STEP LOOP 
	     * start stepping with step size htry
	     * if the step is accepted, the derivative f4 is stored as k1 for the following step 
	     */
	    int consecutiveMinStep = 0;
	    while (!done && !stopFlag) {
          
	    	// Recomputed each step because the spacing of doubles grows with |t|.
	    	hmin = 16*Math.ulp(1.0)*Math.abs(t);
	    	if (hmintry>0.0) {
	    		hmin = Math.max(hmin, hmintry);
	    	}
			absh = Math.min(hmax, Math.max(hmin, absh));    // Enforce hmin <= absh <= hmax.

	        double h = tdir * absh;      // h has sign 
	        // Trim step size if too close to end of the integration span.
	        if ((1.1*absh) >= Math.abs(tfinal-t)) { // Hit end of integration span.
	        	h = tfinal - t;
	        	absh = Math.abs(h);
	        	done = true;
	        }
        
        	// STEP EXECUTION --------------------------------------
        	// LOOP FOR ADVANCING ONE STEP.
        	double tnew, err;
        	double[] ynew;
        	boolean nofailed = true;     // no previous failed steps
        	do {
	            k[1] = ode.feval(t + h*A[0], yStage(y, k, h, 2));
	            k[2] = ode.feval(t + h*A[1], yStage(y, k, h, 3));
	            tnew = t + h*A[2];
	            if (done) {
	            	// Setting tfinal exactly means rounding in t + h cannot miss it; h is then
	            	// derived again from tnew.
	            	tnew = tfinal;   // Hit end of integration span.
	            }
	            h = tnew - t;
	
	            // third-order solution at tnew
	            ynew = yStage(y, k, h, 4);
	            k[3] = ode.feval(tnew, ynew);
	            // Three evaluations per attempt; k[0] is reused, not recomputed.
	            nfevals += 3;
	            
	            // Estimate the local error and scale with absh
	            boolean NNrejectStep = false;
	            if (normcontrol) {
	            	normynew = MatrixUtil.norm(ynew);
	            	final double errwt = Math.max(Math.max(normy, normynew), threshold[0]);
	            	double[] kTimesE = new double[neq];
	            	for (int i = 0; i < neq; i++) {
	            		for (int j = 0; j < 4; j++) {
	            			kTimesE[i] += k[j][i]*E[j];
	            		}
	            	}
	            	// absh times the weighted estimate, compared directly against rtol.
	            	err =  absh * (MatrixUtil.norm(kTimesE) / errwt);

	            	// non-negativity
	            	if (nonNegative && err<=rtol) {
	            		// rejected if any negative
	            		boolean hasNegative = false;
	            		for (int i = 0; i < idxNonNegative.length; i++) {
	            			if (ynew[idxNonNegative[i]]<0) {
	            				hasNegative = true;
	            				break;
	            			}
	            		}
	            		if (hasNegative) {
	        				double[] max0negYnew = new double[idxNonNegative.length];
		            		for (int j = 0; j < max0negYnew.length; j++) {
		            			max0negYnew[j] = Math.max(0, -ynew[idxNonNegative[j]]);
	    					}
		            		double errNN = MatrixUtil.norm(max0negYnew)/errwt;
		            		if (errNN>rtol) {
		            			err = errNN;
		            			NNrejectStep = true;
		            		}
	            		}
	            	} // end non-negativity
	            } else {
	                err = 0.0;
	            	for (int i = 0; i < neq; i++) {
	            		double kTimesE = 0;
	                	for (int j = 0; j < 4; j++) {
	            			kTimesE +=k[j][i]*E[j];
	            		}
	                    // Weight max(|y|, |ynew|, threshold), so components near zero are measured
	                    // in absolute terms against abstol.
	                    err= Math.max(err, Math.abs(kTimesE/
	                    		Math.max(Math.max(Math.abs(y[i]),
	                    				Math.abs(ynew[i])),threshold[i]))); 
	                } 
	            	err=absh*err;
	            	// non-negativity
	            	if (nonNegative && err<=rtol) {
	            		// rejected if any negative
	            		boolean hasNegative = false;
	            		for (int i = 0; i < idxNonNegative.length; i++) {
	            			if (ynew[idxNonNegative[i]]<0) {
	            				hasNegative = true;
	            				break;
	            			}
	            		}
	            		if (hasNegative) {
		                	double errNN = 0.0;
		                	for (int j = 0; j < idxNonNegative.length; j++) {
		                		errNN = Math
		                				.max(
		                						errNN,
		                						Math
		                								.abs(Math
		                										.max(
		                												0,
		                												-ynew[idxNonNegative[j]])
		                										/ threshold[idxNonNegative[j]]));
		                	}
	            			if (errNN>rtol) {
	            				err = errNN;
	            				NNrejectStep = true;
	            			}
	            		}
	            	}
	            } 
	
				// accept or reject the step?
	            if (err > rtol) { // reject the step!
	            	nfailed++;
		            // Already at the minimum and still failing, so no smaller step can be tried.
		            if (absh <= hmin) {
		            	throw new SolverException("ode23", "IntegrationTolNotMet", "Failure at t=" + t + ".  Unable to meet integration tolerances without reducing the step size below the smallest value allowed (" + hmin  + ") at time t.");
		            }
		            // Stepsize too large; reduce step size magnitude.
		            double abshlast = absh;
		            // The first failure shrinks by 0.8*(rtol/err)^(1/3) but never below half; e.g.
		            // err = 8*rtol gives 0.4, raised to 0.5. Rejections for non-negativity and
		            // repeated failures simply halve.
		            if (nofailed) {  // careful with the next step after non-negative violated
		            	nofailed = false;
		            	if (NNrejectStep) {
		            		absh = Math.max(hmin, 0.5 * absh);
		            	} else {
		            		absh = Math.max(hmin, absh * Math.max(0.5, 0.8*Math.pow(rtol/err, pow)));
		            	}
		            } else {
		            	absh = Math.max(hmin, 0.5 * absh);
		            }
		            // When shrinking would reach hmin, the current attempt is kept and accepted
		            // with err above rtol, and the step size it used is restored. The counter is
		            // cleared only by a step that passes.
		            if (absh <= hmin) {
		            	consecutiveMinStep++;
		            	if (consecutiveMinStep>=maxConsecutiveMinStep) {
			                System.err.println("Warning: Unable to reduce the step size without violating minimum step size of "+hmin+"\nfor "+consecutiveMinStep+" consecutive times at time "+tnew+".  Continuing simulation with the step size \nrestricted to "+hmin+" and using an effective relative error tolerance of \n"+err+", which is greater than the specified relative error tolerance of "+rtol+". This \nusually may be caused by the high stiffness of the system. Please check the model or increase the\nMax consecutive min step size violation parameter in "
			                        + "the solver configuration panel.");
		            	}
		            	absh = abshlast;
		            	break; // exit the step-loop
		            }
		            h = tdir * absh;
		            // The reduced step no longer reaches tfinal.
		            done = false;
	            } else { // YES, the step errortolerance is satisfied, quit the step loop
	            	consecutiveMinStep = 0;
	            	if (autoupdateabstol) {
	            		updateAbsTol(ynew, threshold);	
	            	}

	            	// clip negative values of non-negative components
	            	NNreset_f4 = false;
	            	// Clipping changes ynew after k[3] = f(tnew, ynew) was computed, so NNreset_f4
	            	// forces k[3] to be evaluated again before it is reused as k[0].
	            	if (nonNegative) {
	            		boolean outOfBounds = false;
	            		for (int i = 0; i < idxNonNegative.length; i++) {
	            			if (ynew[idxNonNegative[i]]<0) {
	            				outOfBounds =true;
	            				break;
	            			}
	            		}
	            		if (outOfBounds) {
	            			for (int j = 0; j < idxNonNegative.length; j++) {
		            			ynew[idxNonNegative[j]] = Math.max(ynew[idxNonNegative[j]], 0);
	        				}
	            			if (normcontrol) {
				            	normynew = MatrixUtil.norm(ynew);
	            			}
	            			NNreset_f4 = true;
	            		}
	            	}
	            	break;
	            }
        	} while (true); // end while in step, looking for a successful step
        
	      	// end step execution -------------------------------------
	      	nsteps++;
	
	//      Checking Events
	        if (haveEventFcn) {
	            // Events where fcn value changes sign between t and tnew
	        	List<Double> tout = new ArrayList<Double>();
	        	List<double[]> yout = new ArrayList<double[]>();
	        	List<Integer> iout = new ArrayList<Integer>();
	        	stop = ODEZero.eval(this.ntrp, this.event, valt, 
	        			             t, y, tnew, ynew, t0,
						             tout, yout, iout, h, k, BI, idxNonNegative); // EVALUATE ALL EVENT HANDLER
	        	if (stop) {
	
	                // Update the derivatives using the interpolated solution.
	        		double te = tout.get(tout.size()-1);
	        		double[] taux = new double[A.length];
	        		for (int i = 0; i < taux.length; i++) {
						taux[i] = t + (te - t)*A[i];
					}
					double[][] k24 = this.ntrp.ypinterp(taux, t, y, 0, null, 
							new Object[] { h, k, BI, idxNonNegative }); // INTERPOLATE VALUES
					for (int i = 0; i < 3; i++) {
						k[i+1] = k24[i].clone();
					}
					
					tnew = te;
					ynew = yout.get(yout.size()-1).clone();  // last y value
					h = tnew - t;
					done = true;
	            }
	        } // end of event handling
	        
	        // for refine, additional and specified outputs, we need interpolated data between t and tnew
			switch (outputOption) {
			// Writes refine-1 interior points, e.g. refine 4 gives fractions 1/4, 1/2 and 3/4,
			// then tnew. When done, the final point is written only if storeFinalValue is set, but
			// the callbacks still run.
			case RefinedOutput:
				if (refine > 1) {
					for (int i = 0; i < refine - 1; i++) {
						double tref = t + (tnew - t)*(i+1.0)/refine;
						double[] yinterp = ntrp.yinterp(tref, t, y, 0, null, 
								new Object[] {h, k, BI, idxNonNegative}); //INTERPOLATE VALUES
						writer.write(tref, yinterp);
						ode.outputFcn(tref, yinterp);
						ode.acceptedFcn(tref, yinterp);
					}
					if (!done||storeFinalValue) {
						writer.write(tnew, ynew);
					}
					ode.outputFcn(tnew, ynew);
					ode.acceptedFcn(tnew, ynew);
				} else { // refine <= 1
					if (!done||storeFinalValue) {
						writer.write(tnew, ynew);
					}
					ode.outputFcn(tnew, ynew);
					ode.acceptedFcn(tnew, ynew);
				}
				break;
			case AdditionalOutput: {
				double[] yinterp;
				// Emits every tspan point that tnew has reached; an exact match is skipped because
				// tnew is written right after.
				while (next <= ntspan
						&& !(tdir * (tnew - tspan[next - 1]) < 0.0)) {
					if (tspan[next - 1] == tnew) {
						// do nothing, the value at tnew is written below
					} else {
						yinterp = ntrp.yinterp(tspan[next - 1], t, y, 0, null,
								new Object[] { h, k, BI, idxNonNegative }); // INTERPOLATE VALUES
						writer.write(tspan[next - 1], yinterp);
						ode.outputFcn(tspan[next - 1], yinterp);
						ode.acceptedFcn(tspan[next - 1], yinterp);
					}
					next++;
				}
				if (!done||storeFinalValue) {
					writer.write(tnew, ynew);
				}
				ode.outputFcn(tnew, ynew);
				ode.acceptedFcn(tnew, ynew);
			}
				break;
			// Only tspan points are written; tnew itself only if it equals one of them, or at a
			// terminal event.
			case SpecifiedOutput:
				while (next <= ntspan) {
					if (tdir * (tnew - tspan[next - 1]) < 0.0) {
						if (haveEventFcn && stop) { // output tnew and we are done
		                	if (!done||storeFinalValue) {
		                		writer.write(tnew, ynew);
		                    }
		                	ode.outputFcn(tnew, ynew);
		                	ode.acceptedFcn(tnew, ynew);
		                }
						break;  // not reached the next output point yet
					} else if (tspan[next - 1] == tnew) { // output point coincides with tnew
						// A matching point before the last tspan entry is written even when done,
						// e.g. when an event ends integration there.
						if (!done||storeFinalValue||next < ntspan) {
							writer.write(tnew, ynew);
	                    }
	                	ode.outputFcn(tnew, ynew);
					} else { // need interpolation
						double[] yinterp = ntrp.yinterp(tspan[next - 1], t, y, 0, null,
								new Object[] { h, k, BI, idxNonNegative }); // INTERPOLATE VALUES
						writer.write(tspan[next - 1], yinterp);
						ode.outputFcn(tspan[next - 1], yinterp);
						ode.acceptedFcn(tspan[next - 1], yinterp);
					}
					next++;
				}
				// acceptedFcn sees every step end, even when nothing is written.
				ode.acceptedFcn(tnew, ynew);
				break;
			default: // Normal output
				break;
			} // end handling for output-option (if it had enabled sampling)
        
			// update for the next time step
	        if (!done) {        
	            //Update the derivatives using FSAL (first same as last).
	            if (nofailed) {
		            double temp = 1.25*Math.pow(err/rtol, pow);
		            if (temp > 0.2) {
		            	absh = absh / temp;
		            } else {
		            	absh = 5*absh;
		            }
		        }
	            t = tnew;
	            y = ynew.clone();
	            if (normcontrol) {
	            	normy = normynew;
	            }
	            if (NNreset_f4) {
	            	// re-evaluate the derivative after values were reset
	            	k[3] = ode.feval(tnew,ynew);
	            	nfevals++;
	            }
	            k[0] = k[3].clone();
	        } else {
	            if (stop) {
	            	// After a terminal event, the state kept is whatever performEvents returns.
	            	ynew = event.performEvents();
	            }
	        	t = tnew;
	            y = ynew.clone();
	        }
	    } // END OF MAIN STEP LOOP
	    
	    if (stats) {
	    	log(new StatisticsVariableSolverMessage(nsteps, nfailed, nfevals));
	    }
    } // end of main integration function

	@Override
	public String getStatistics() {
		StringWriter w = new StringWriter();
		PrintWriter out = new PrintWriter(w);
		out.printf("%d successful steps\n", nsteps);
		out.printf("%d failed attempts\n", nfailed);
		out.printf("%d function evaluations\n", nfevals);
		return w.toString();
	}

}
