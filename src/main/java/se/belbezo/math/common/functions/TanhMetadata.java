/*
 * Supplies the fixed description of tanh, a trigonometric-category function of one argument x,
 * through the FunctionMetadata constructor.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class TanhMetadata extends FunctionMetadata {

	public TanhMetadata() {
		super("tanh", "hyperbolic tangent.", EFunctionType.TRIGONOMETRIC, // NOSONAR
				"TANH(X) is the hyperbolic tangent of the element X.",
				new FunctionParameterMetadata("x", "X", "The argument"));
	}

}
