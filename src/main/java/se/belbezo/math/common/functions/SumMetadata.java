/*
 * Supplies the fixed description of sum, a general-category function, passing two parameter
 * descriptors, a and b, to the FunctionMetadata constructor in that order.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class SumMetadata extends FunctionMetadata {

	public SumMetadata() {
		super("sum", // NOSONAR
				"the sum of the given arguments.",
				EFunctionType.GENERAL,
				"Returns the sum of the given values. "
						+ "If either value is NaN, "
						+ "then the result is NaN.",
				new FunctionParameterMetadata("a", "A",
						"The first argument"),
				new FunctionParameterMetadata("b", "B",
						"The second argument"));
	}

}
