/*
 * Supplies the fixed description of sqrt, an exponential-category function of one argument. The
 * constructor passes only literals to FunctionMetadata.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class SqrtMetadata extends FunctionMetadata {

	public SqrtMetadata() {

		// The long text is HTML, with a ul list of special cases for NaN, negative, infinite and
		// signed-zero input, followed by the rounding rule. The single parameter descriptor is a.
		super(
				"sqrt", // NOSONAR
				"the positive square root of a.",
				EFunctionType.EXPONENTIAL,
				"Returns the correctly rounded positive square root of a double "
						+ "value. "
						+ "Special cases:"
						+ "<ul> "
						+ "<li> If the argument is NaN or less than zero, then the result "
						+ "is NaN. </li>"
						+ " <li> If the argument is positive infinity, then the "
						+ "result is positive infinity. </li> "
						+ "<li> If the argument is positive zero or negative zero, then the "
						+ "result is the same as the argument."
						+ "</li>"
						+ "</ul>"
						+ "Otherwise, the result is the value closest to the true "
						+ "mathematical square root of the argument value.",
				new FunctionParameterMetadata("a", "A", "A value."));
	}

}
