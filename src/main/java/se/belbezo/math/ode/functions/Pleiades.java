/*
 * Planar gravity of seven bodies with masses 1 to 7: x[0..6] and x[7..13] hold x and y positions
 * and x[14..27] hold velocities; the result copies the velocities and adds the accelerations.
 */
package se.belbezo.math.ode.functions;

import se.belbezo.math.ode.ODE;

public class Pleiades implements ODE {
	
	@Override
	public double[] feval(double t, double[] x) {
	    final int PRIME_OFFSET = 14;
	    final int Y_OFFSET = 7;
	    
	    // Caches the cube of each pair distance, with -1 marking an unset entry; bodies at (0,0)
	    // and (3,4) give 125.
	    double[][] R = new double[7][7];
	    
	    for (int i = 0; i < 7; i++) {
	    	for (int j = 0; j < 7; j++) {
	    		R[i][j] = -1;
	    	}
	    }

	    double[] xp = new double[x.length];
	    for (int i = 0; i < 14; i++) {
	        xp[i] = x[i + PRIME_OFFSET];
	    }

	    for (int i = 0; i < Y_OFFSET; i++) {
	        double sum = 0;
	        for (int j = 0; j < Y_OFFSET; j++) {
	            if (R[i][j] == -1) {
	                R[i][j] = Math.pow(Math.pow(x[i] - x[j], 2) + Math.pow(x[i + Y_OFFSET] - x[j + Y_OFFSET], 2), 1.5);
	            }
	            if (j != i) {
	                // Body j pulls with weight j+1 divided by the cubed distance; the diagonal
	                // entry, which is zero, is skipped.
	                sum += (j + 1) * (x[j] - x[i]) / R[i][j];
	            }
	        }
	        xp[i + PRIME_OFFSET] = sum;
	        sum = 0;
	    }

	    for (int i = Y_OFFSET; i < 14; i++) {
	        double sum = 0;
	        for (int j = 0; j < Y_OFFSET; j++) {
	            // The first loop has already filled every entry, so this reuses its cubes for the
	            // y accelerations in xp[21..27].
	            if (R[i - Y_OFFSET][j] == -1) {
	                R[i - Y_OFFSET][j] = Math.pow(Math.pow(x[i - Y_OFFSET] - x[j], 2) + Math.pow(x[i] - x[j + Y_OFFSET], 2), 1.5);
	            }
	            if (j != i - Y_OFFSET) {
	                sum += (j + 1) * (x[j + Y_OFFSET] - x[i]) / R[i - Y_OFFSET][j];
	            }
	        }

	        xp[i + PRIME_OFFSET] = sum;
	        sum = 0;
	    }
	
	    return xp;
	}

	@Override
	public void outputFcn(double time, double[] y) {
	}
	@Override
	public void acceptedFcn(double time, double[] y) {
	}
}
