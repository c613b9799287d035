package se.belbezo.math.ode.integrators;

/**
 * Holds information on which states should be constrained, and methods for
 * applying constraints.
 *
 */
public class PositiveConstraint {

	/** Which states are subject to the positive constraint */
	enum EMode {ALL, SOME, NONE};
	private final EMode mode;

	private final int[] indices;

	/**
	 * SOME mode: the indices are state positions, stored without copying.
	 */
	public PositiveConstraint(int[] indices) {
		this.indices = indices;
		this.mode = EMode.SOME;
	}

	public PositiveConstraint(boolean constrain) {
		this.mode = constrain ? EMode.ALL : EMode.NONE;
		// In ALL and NONE modes there is no index list, so getConstrainedIndices returns null.
		this.indices = null;
	}

	/**
	 * @return true if at least one state is subject to the constraint.
	 */
	public boolean isConstrained() {
		return this.mode != EMode.NONE;
	}

	/**
	 * @return true if all states are constrained
	 */
	public boolean allConstrained() {
		return this.mode == EMode.ALL;
	}

	/**
	 * States at or below zero may not decrease further, so their negative derivatives are set to
	 * 0. The given array is changed in place and returned.
	 */
	public double[] constrainDerivatives(double[] states, double[] derivatives) {
		int index;
		if (this.mode == EMode.ALL) {
			for (int i = 0; i < states.length; i++) {
				if (states[i] <= 0 && derivatives[i] < 0) {
					derivatives[i] = 0;
				}
			}
		} else {
			for (int i = 0; i < this.indices.length; i++) {
				index = this.indices[i];
				if (states[index] <= 0 && derivatives[index] < 0) {
					derivatives[index] = 0;
				}
			}
		}
		return derivatives;
	}

	/**
	 * Negative constrained states are clamped to zero in place. The same array is returned.
	 */
	public double[] constrain(double[] states) {
		int index;
		if (this.mode == EMode.ALL) {
			for (int i = 0; i < states.length; i++) {
				if (states[i] < 0) {
					states[i] = 0;
				}
			}
		} else {
			for (int i = 0; i < this.indices.length; i++) {
				index = this.indices[i];
				if (states[index] <= 0) {
					states[index] = 0;
				}
			}
		}
		return states;
	}

	/**
	 * Returns true as soon as one constrained state is negative.
	 */
	public boolean check(double[] states) {
		if (this.mode == EMode.ALL) {
			for (int i = 0; i < states.length; i++) {
				if (states[i] < 0) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < this.indices.length; i++) {
				if (states[this.indices[i]] < 0) {
					return true;
				}
			}
		}
		return false;
	}

	public int[] getConstrainedIndices() {
		return this.indices;
	}
}
