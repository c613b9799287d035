/*
 * Supplies the fixed description of the mean function in the general category, with two parameter
 * descriptors, a and b, passed to the FunctionMetadata constructor in that order.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class MeanMetadata extends FunctionMetadata {

	public MeanMetadata() {
		super("mean", // NOSONAR
				"the mean of the given arguments.",
				EFunctionType.GENERAL,
				"Returns the mean value of the given arguments. "
						+ "If either value is NaN, "
						+ "then the result is NaN.",
				new FunctionParameterMetadata("a", "A",
						"The first argument"),
				new FunctionParameterMetadata("b", "B",
						"The second argument"));
	}

}
