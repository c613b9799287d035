/*
 * Converts between a boolean mask over states and the ascending array of its true indices, and
 * checks whether a mask is all true.
 */
package se.belbezo.math.ode;

public class SolverUtil {
	public static boolean[] getNonNegative(int noStates,int[] indices) {
		// Null indices give a null mask; an index outside 0..noStates-1 throws
		// ArrayIndexOutOfBoundsException.
		if(indices==null) return null;
		boolean[] nonNegative = new boolean[noStates];
		for(int i=0;i<indices.length;i++) {
			nonNegative[indices[i]] = true;
		}
		return nonNegative;
	}
	
	public static int[] getIdxNonNegative(boolean[] NonNegative) {
		int[] idxNonNegative = null;
		if(NonNegative!=null) {
			int count=0;
			for(int i=0;i<NonNegative.length;i++) {
				if(NonNegative[i]) count++;
			}
			// The first pass counts and the second fills, so {false,true,true} gives {1,2}; null
			// or all-false input returns null, not an empty array.
			if(count>0) {
				idxNonNegative = new int[count];
				count=0;
				for(int i=0;i<NonNegative.length;i++) {
					if(NonNegative[i]) {
						idxNonNegative[count++] = i;
					}
				}
			}
		}
		return idxNonNegative;
	}
	
	/**
	 * An empty mask counts as all true.
	 */
	public static boolean allTrue(boolean[] nonNegative) {
		for(int i=0;i<nonNegative.length;i++) {
			if(!nonNegative[i]) return false;
		}
		return true;
	}
}
