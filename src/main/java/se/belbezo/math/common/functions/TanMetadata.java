/*
 * Supplies the fixed description of tan, a trigonometric-category function of one angle in
 * radians, through the FunctionMetadata constructor.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class TanMetadata extends FunctionMetadata {

	public TanMetadata() {
		// The long text is HTML with a ul list of special cases for NaN, infinite and zero input.
		// The single parameter descriptor a states that the angle is in radians.
		super("tan", "tangent of argument in radians.", EFunctionType.TRIGONOMETRIC, // NOSONAR
				"Returns the trigonometric tangent of an angle. "
						+ "Special cases:"
						+ "<ul> "
						+ "<li> If the argument is NaN or an infinity, then the result is NaN.</li> "
						+ "<li> If the "
						+ "argument is zero, then the result is a zero with the same sign "
						+ "as the argument."
						+ "</li>"
						+ "</ul>"
						+ "The computed result must be within 1 ulp of the exact result. "
						+ "Results must be semi-monotonic.",
				new FunctionParameterMetadata("a", "A", "An angle, in radians."));
	}

}
