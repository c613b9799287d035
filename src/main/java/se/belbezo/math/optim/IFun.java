/*
 * Scalar function with array and single-value overloads; Fzero calls only the single-value form.
 */
package se.belbezo.math.optim;

public interface IFun {
	double feval(double t[]);
	double feval(double t);
}
