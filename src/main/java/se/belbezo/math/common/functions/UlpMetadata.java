/*
 * Supplies the fixed description of ulp, a general-category function of one floating-point
 * argument. All values handed to FunctionMetadata are literals.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class UlpMetadata extends FunctionMetadata {

	public UlpMetadata() {
		// The long text lists its special cases with br breaks rather than a ul list. The single
		// parameter descriptor d carries the longest description of the three strings it takes.
		super("ulp", "the size of an ulp of the argument.", EFunctionType.GENERAL, // NOSONAR
				"Returns the size of an ulp of the argument. "
						+ "An ulp of a double value is the positive distance between this "
						+ "floating-point value and the double value next larger in magnitude. "
						+ "Note that for non-NaN x, ulp(-x) == ulp(x)."
						+ "<br>Special Cases:"
						+ "<br>If the argument is NaN, then the result is NaN."
						+ "<br>If the argument is positive or negative infinity, then the "
						+ "result is positive infinity."
						+ "<br>If the argument is positive or negative zero, then the result "
						+ "is Double.MIN_VALUE."
						+ "<br>If the argument is -Double.MAX_VALUE, then the result is "
						+ "equal to 2971.",
				new FunctionParameterMetadata("d", "D", "The floating-point value whose ulp is to be returned."));
	}

}
