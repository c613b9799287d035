/*
 * Supplies the fixed description of sinh, a trigonometric-category function of one argument x,
 * through the FunctionMetadata constructor.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class SinhMetadata extends FunctionMetadata {

	public SinhMetadata() {
		super("sinh", "hyperbolic sine.", EFunctionType.TRIGONOMETRIC, // NOSONAR
				"SINH(X) is the hyperbolic sine of the element X.",
				new FunctionParameterMetadata("x", "X", "The argument"));
	}

}
