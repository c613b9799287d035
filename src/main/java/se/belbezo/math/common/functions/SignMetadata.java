/*
 * Supplies the fixed description of sign, a general-category function of one argument. The
 * constructor hands FunctionMetadata only literals.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class SignMetadata extends FunctionMetadata {

	public SignMetadata() {
		// The long text is HTML, combining a br break and a ul list for the NaN and signed-zero
		// cases. The single parameter descriptor d carries a two-part description joined by
		// concatenation.
		super(
				"sign", // NOSONAR
				"the signum function of the argument",
				EFunctionType.GENERAL,
				"Returns the signum function of the argument; "
						+ "zero if the argument is zero, "
						+ "1.0 if the argument is greater than zero, "
						+ "-1.0 if the argument is less than zero."
						+ "<br>Special Cases:"
						+ "<ul> "
						+ "<li>If the argument is NaN, then the result is NaN.</li> "
						+ "<li>If the argument is positive zero or negative zero, then the result "
						+ "is the same as the argument.</li>"
						+ "</ul>",
				new FunctionParameterMetadata("d", "D",
						"The floating-point value whose signum is to be "
								+ "returned"));
	}

}
