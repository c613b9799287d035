/*
 * Contract for a function taking any number of doubles, returning a double.
 */
package se.belbezo.math.common;

public interface IUserDefinedFunction {

    public double function(double... suppliedArguments);
}
