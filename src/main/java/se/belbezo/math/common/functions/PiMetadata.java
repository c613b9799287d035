/*
 * Supplies the fixed description of the constant pi. The constructor passes no parameter
 * descriptors, and the short text holds a decimal expansion as a string.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class PiMetadata extends FunctionMetadata {

	public PiMetadata() {
		super("pi", "3.141592653589793....", EFunctionType.CONSTANT, // NOSONAR
				"The value that is closer than any other to pi, "
						+ "the ratio of the circumference of a circle to its diameter."
						+ "<br>PI = 4*atan(1) = imag(log(-1)) = 3.141592653589793....");
	}

}
