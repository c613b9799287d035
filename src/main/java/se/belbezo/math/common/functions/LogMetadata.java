/*
 * Supplies the fixed description of the natural logarithm, an exponential-category function of one
 * argument. All values handed to FunctionMetadata are literals, so each instance is built the same
 * way.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class LogMetadata extends FunctionMetadata {

	public LogMetadata() {
		// The long text is HTML with a ul list of special cases for NaN, negative, infinite and
		// zero input. One parameter descriptor, a, follows.
		super(
				"log", // NOSONAR
				"the value ln a, the natural logarithm of a.",
				EFunctionType.EXPONENTIAL,
				"Returns the natural logarithm (base e) of a value. "
						+ "Special cases: "
						+ "<ul> "
						+ "<li> If the argument is NaN or less than zero, then the result is NaN. </li> "
						+ "<li> If the argument is positive infinity, then the result is positive infinity. </li> "
						+ "<li> If the argument is positive zero or negative zero, then the result "
						+ "is negative infinity."
						+ "</li>"
						+ "</ul>"
						+ "The computed result must be within 1 ulp of the exact result. "
						+ "Results must be semi-monotonic.",
				new FunctionParameterMetadata("a", "A", "A value"));
	}

}
