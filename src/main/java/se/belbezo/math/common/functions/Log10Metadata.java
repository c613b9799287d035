/*
 * Supplies the fixed description of the base 10 logarithm, an exponential-category function of one
 * argument. The constructor passes every piece to FunctionMetadata as literals, so nothing is
 * computed at run time.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class Log10Metadata extends FunctionMetadata {

	public Log10Metadata() {
		// The long text is HTML, with a ul list of special cases for NaN, negative, infinite and
		// zero input, so it is built by concatenation. The single parameter descriptor names the
		// argument a.
		super(
				"log10", // NOSONAR
				"the base 10 logarithm of a.",
				EFunctionType.EXPONENTIAL,
				"Returns the base 10 logarithm of a value. "
						+ "Special cases:"
						+ "<ul> "
						+ "<li> If the argument is NaN or less than zero, then the result is NaN. </li> "
						+ "<li> If the argument is positive infinity, then the result is positive infinity. </li> "
						+ "<li> If the argument is positive zero or negative zero, then the result "
						+ "is negative infinity."
						+ "</li> <li> If the argument is equal to 10n for integer n, then the "
						+ "result is n. </li>"
						+ "</ul>"
						+ "The computed result must be within 1 ulp of the exact result. "
						+ "Results must be semi-monotonic.",
				new FunctionParameterMetadata("a", "A", "A value"));
	}

}
