/*
 * Solver contract that adds a settable fixed step H and a step evaluation.
 */
package se.belbezo.math.ode;

public interface IFixedStepSolver extends ISolver {
	public double getH();
	public void setH(double H);
	void eval(double v, double[] y0, double step);
}
