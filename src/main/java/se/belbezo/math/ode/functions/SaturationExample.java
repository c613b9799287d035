/*
 * Two-state system that moves x[1] into x[0] at rate .7 only for 4<t<8 and stops x[0] growing at
 * 14, with a terminal event when x[0] crosses 14 in either direction.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.ODE;

public class SaturationExample implements ODE,IEvent {
	private double[] states;
	@Override
	public double[] feval(double t, double[] x) {
		states=x;
		double tc=0;
		if(t>4 && t<8) tc=.7;
		double[] dxdt = new double[2];
		dxdt[0]=x[1]*tc;
		dxdt[1]=-x[1]*tc;
		
		// At x[0]>=14 only non-positive growth remains; x[1]=10 at t=5 gives 7, which is cut to 0.
		if (x[0]>=14) dxdt[0] = Math.min(0, dxdt[0]);
		return dxdt;
	}

	@Override
	public void outputFcn(double t, double[] x) {
	}

	@Override
	public void acceptedFcn(double t, double[] x) {

	}

	@Override
	public double[] value(double t, double[] x) {
		states=x;
		return new double[]{x[0]-14};
	}

	@Override
	public int[] direction() {
		return new int[]{0};
	}

	@Override
	public boolean[] isTerminal() {
		return new boolean[]{true};
	}

	@Override
	public void eventOccured(boolean[] occured) {
	}

	@Override
	public double[] performEvents() {
		return states;	
	}

}
