/*
 * Finds the times at which components of an event function change sign between two time points,
 * using a bracketing secant search. eval narrows a bracket [tL,tR] until it is within a tolerance,
 * fills tout with the located times, and returns true only for a terminal crossing away from the
 * start. getIntermediaryTimepoints calls eval repeatedly, calling performEvents after each true
 * result and restarting just past the last located time.
 */
package se.belbezo.math.common;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.signum;

import java.util.ArrayList;
import java.util.List;

import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.SolverException;

public class TimeZero 
{
	
	/**
	 * Returns pairs (d, d+tol) for located times strictly inside (t0,t1); the loop ends when eval
	 * returns false or the next start reaches t1.
	 */
	public static List<Double> getIntermediaryTimepoints( IEvent eventfcn, final double t0, final double t1 ) throws SolverException
	{
		double t = t0;
		List<Double> intermediary = new ArrayList<>();
		List<Double> tout = new ArrayList<>();
		while( eval( eventfcn, t, t1, tout ) )
		{
			eventfcn.performEvents();
			// Example: t=1.0 and t1=2.0 give 128*ulp(2.0), about 5.7e-14, capped by the remaining
			// span.
			double tol = 128.0 * Math.max( Math.ulp(t), Math.ulp(t1) );
			tol = Math.min( tol, abs(t1-t) );
			
			for( Double d : tout )
			{
				if( d > t0 && d < t1 )
				{
					intermediary.add( d );
					intermediary.add( d + tol );					
				}
			}
			// tout is non-empty here because eval adds the event time before returning true;
			// stepping tol past it keeps the same crossing from being found again.
			t = tout.get(tout.size()-1) + tol;
			if( t >= t1 )
			{
				break;
			}
		}
		return intermediary;		
	}
	
	
	/**
	 * Assumes tnew > t0 and that value, isTerminal and direction each have one entry per
	 * component.
	 */
	public static boolean eval( IEvent eventfcn, final double t0, final double tnew, List<Double> tout ) throws SolverException
	{
		boolean stop = false;
		tout.clear();
		
		double tol = 128.0 * Math.max( Math.ulp(t0), Math.ulp(tnew) );
		tol = Math.min( tol, abs(tnew-t0) );
		double tdir = 1.0;
		double rmin = Double.MIN_VALUE;
		
		double tL = t0;
		double vL[] = eventfcn.value( t0, null ).clone();
		final int n = vL.length;
		final boolean[] isterminal = eventfcn.isTerminal();
		final int[] direction = eventfcn.direction();
		double[] vnew = eventfcn.value( tnew, null );
		double tR = tnew;
		// vnew stays untouched so the right end can be reset to it after a non-terminal event,
		// even after vR has been halved.
		double[] vR = vnew.clone();
		double ttry = tR;
		double vtry[] = new double[n];
		
		boolean[] indzc = new boolean[n];
		
		// 0 means no end has moved since the last restart, 1 means the left end moved last, and 2
		// means the right end moved last.
		int lastmoved = 0;
		while( true )
		{
			// test for crossings between zeros
			int nCrossings = 0;
			for( int i=0; i<n; ++i )
			{
				// A crossing needs differing signs and a slope that matches direction: 0 accepts
				// both slopes, 1 only rising and -1 only falling. For vL=-1, vR=2 and direction -1
				// the product is -3, so that crossing is rejected.
				indzc[i] = (signum(vL[i]) != signum(vR[i])) && direction[i]*(vR[i]-vL[i]) >= 0.0;
				if( indzc[i] )
					++nCrossings;
			}
			
			if( nCrossings == 0 )
			{
				// Once the bracket has been narrowed, a crossing must remain, so finding none
				// throws instead of returning.
				if( lastmoved != 0 )
				{
					throw new SolverException("odezero", "LostEvent", "an event disappeared (internal error)" );
				}
				return stop;
			}
			
			final double delta = tR - tL;
			if( abs(delta) <= tol )
			{
				// secant is small  enough, choose the interval that has a zero crossing
				final double tEv = tR;
				for( int i=0; i<n; ++i )
				{
					if( indzc[i] )
					{
						// tR is added once for each crossing component, so simultaneous events
						// give repeated entries.
						tout.add( tR );
					}
				}
				
				for( int i=0; i<n; ++i )
				{
					if( indzc[i] )
					{
						if( isterminal[i] )
						{
							// A terminal crossing found while tL is still t0 lies at the start and
							// does not set stop; the first terminal component in index order ends
							// the search in either case.
							if( tL != t0 )
							{
								stop = true;
								eventfcn.eventOccured(indzc);
							}
							return stop;
						}
						else
						{
							// A non-terminal event at tnew needs no further search; any other
							// restarts the search half a tolerance past the event, with the right
							// end reset to tnew.
							if( abs(tnew-tEv) <= tol )
							{
								continue;
							}
							ttry = tEv;
							vtry = vR.clone();
							tL = tEv + 0.5 * tol;
							vL = eventfcn.value( tL, null );
							
							// some initialization for the while loop
							tR = tnew;
							vR = vnew.clone();
						}
					}
				}
				if( tR == tEv )
				{
					return stop;
				}
				// restart the search on the remaining interval
				lastmoved = 0;
			}					
			else
			{
				// we still need to look
				boolean truefalse = (tL == t0);
				if( truefalse )
				{
					// safety measure near end points
					for( int i=0; i < n; ++i )
					{
						if(  indzc[i] && vL[i] == 0.0 && vR[i] != 0.0 )
						{
							truefalse = true;
							break;
						}
					}
				}
			
				if( truefalse )
				{
					// While tL is still t0, the trial is placed half a tolerance to the right of
					// it.
					ttry = tL + 0.5 * tol;
				}
				else
				{
					// Regula falsi: each crossing component gives the fraction of the bracket
					// where its secant meets zero, and the smallest fraction wins. For vL=-1 and
					// vR=3 the fraction is 0.25, so with delta=2 the trial is tL+0.5.
					double change = 1.0;
					for( int j = 0; j < n; ++j )
					{
						if( indzc[j] )
						{
							double maybe = 0.0;
							// When an end value is zero, the secant is taken through the previous
							// trial point instead; it falls back to bisection (0.5) when that
							// point is unusable or the fraction lies outside [0,1].
							if( vL[j] == 0.0 )
							{
								if( (1.0*ttry > 1.0*tR) && (vtry[j] != vR[j]) )
								{
									maybe = 1.0 - vR[j] * (ttry-tR)/((vtry[j]-vR[j])*delta);
									if( maybe < 0.0 || maybe > 1.0 )
									{
										maybe = 0.5;
									}
								}
								else
								{
									maybe = 0.5;
								}
							}
							else if( vR[j] == 0.0 )
							{
								if( (1.0*ttry < 1.0*tL) && (vtry[j] != vL[j]) )
								{
									maybe = vL[j] * (tL-ttry)/((vtry[j]-vL[j])*delta);
									if( maybe < 0.0 || maybe > 1.0 )
									{
										maybe = 0.5;
									}
								}
								else
								{
									maybe = 0.5;
								}
							}
							else
							{
								maybe = -vL[j]/(vR[j]-vL[j]);
							}
							
							if( maybe < change )
							{
								change = maybe;
							}
						}	
					}
					change *= abs(delta);
					// Keeps the trial at least half a tolerance inside both ends; because the step
					// is added to tL, this assumes tR > tL.
					change = max(0.5*tol, min(change, abs(delta)-0.5*tol));
					ttry = tL + 1.0 * change;
            	}
					
				vtry = eventfcn.value( ttry, null );
				
				nCrossings = 0;
				for( int i = 0; i < n; ++i )
				{
					indzc[i] = (signum(vL[i]) != signum(vtry[i])) & direction[i]*(vtry[i]-vL[i]) >= 0.0;
					if( indzc[i] )
						++nCrossings;
				}
				
				
				// The trial becomes the new right end, and the old right end is kept in ttry and
				// vtry for the zero-end formulas.
				if( nCrossings > 0 )
				{
					// swap R and try
					double tswap = tR;
					tR = ttry;
					ttry = tswap;
					double[] vswap = vR.clone(); 
					vR = vtry.clone();
					vtry = vswap.clone();
					
					// When the same end moves twice in a row, the opposite end's values are halved
					// to pull the next secant step away from it. Halving keeps the signs, and
					// values that would fall below Double.MIN_VALUE stay as they are.
					if( lastmoved == 2 )
					{
						// reduce probability of extreme tilting
						for( int i = 0; i < n; i++ )
						{
							double maybe = 0.5*vL[i];
							if( abs(maybe) >= rmin )
							{
								vL[i] = maybe;
							}
						}
					}
					lastmoved = 2;
				}
				else				
				{
					// swap L and try
					double tswap = tL;
					tL = ttry;
					ttry = tswap;
					double[] vswap = vL.clone(); 
					vL = vtry.clone();
					vtry = vswap.clone();
					
					if( lastmoved == 1 )
					{
						// reduce probability of extreme tilting
						for( int i = 0; i < n; i++ )
						{
							double maybe = 0.5*vR[i];
							if( abs(maybe) >= rmin )
							{
								vR[i] = maybe;
							}
						}
					}
					lastmoved = 1;
				}
					
			}			
		}
	}
}
