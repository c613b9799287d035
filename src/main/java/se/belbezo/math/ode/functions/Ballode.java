/*
 * Models position x[0] and velocity x[1] under a constant -9.8 acceleration, with one terminal
 * event when x[0] falls through zero.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.IEvent;
import se.belbezo.math.ode.ODE;

public class Ballode implements ODE,IEvent {
	private double[] states;
		@Override
		public double[] feval(double t, double[] x) {
			return new double[]{x[1],-9.8};
		}

		@Override
		public void outputFcn(double t, double[] x) {
		}

		@Override
		public void acceptedFcn(double t, double[] x) {

		}

		@Override
		public double[] value(double t, double[] x) {
			// Keeps the array last passed in, and performEvents returns that same array.
			states=x;
			return new double[]{x[0]};
		}

		@Override
		public int[] direction() {
			// -1 counts only crossings where the value decreases.
			return new int[]{-1};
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
