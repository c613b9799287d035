/*
 * Function returning a vector of values, from an array or a scalar argument.
 */
package se.belbezo.math.optim;

public interface IFunVec {
	double[] feval(double[] f);
	double[] feval(double f);
}
