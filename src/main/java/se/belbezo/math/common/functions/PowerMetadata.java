/*
 * Supplies the fixed description of power, an exponential-category function in which, per its long
 * text, the first argument a is raised to the second argument b.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class PowerMetadata extends FunctionMetadata {

	public PowerMetadata() {
		super("power", "power.", EFunctionType.EXPONENTIAL, // NOSONAR
				"POWER(A,B) is the element A raised to the power of the element B.",
				new FunctionParameterMetadata("a", "A", "The first argument"),
				new FunctionParameterMetadata("b", "B", "The second argument"));
	}

}
