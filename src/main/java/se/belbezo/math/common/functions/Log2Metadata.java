/*
 * Supplies the fixed description of the base 2 logarithm, an exponential-category function of one
 * argument x, through the FunctionMetadata constructor.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class Log2Metadata extends FunctionMetadata {

	public Log2Metadata() {
		super(
				"log2", // NOSONAR
				"base 2 logarithm and dissect floating point number.",
				EFunctionType.EXPONENTIAL,
				"Y = LOG2(X) is the base 2 logarithm of the element X.",
				new FunctionParameterMetadata("x", "X", "The argument"));
	}

}
