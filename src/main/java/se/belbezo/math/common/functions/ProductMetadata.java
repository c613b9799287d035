/*
 * Supplies the fixed description of prod, a general-category function whose short name differs
 * from the class name. It passes two parameter descriptors, a and b, to FunctionMetadata.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class ProductMetadata extends FunctionMetadata {

	public ProductMetadata() {
		super("prod", "the product of the given arguments.", EFunctionType.GENERAL, // NOSONAR
				"Returns the product of the given values. "
						+ "If any value is NaN, "
						+ "then the result is NaN.",
				new FunctionParameterMetadata("a", "A", "The first argument"),
				new FunctionParameterMetadata("b", "B", "The second argument"));
	}

}
