/*
 * Supplies the fixed description of mod, a rounding-and-remainder function of two arguments a and
 * b.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class ModMetadata extends FunctionMetadata {

	public ModMetadata() {
		// The long text defines the result as A - N*B with N = FLOOR(A/B), so A = -7 and B = 3
		// give N = -3 and a result of 2.
		super("mod", // NOSONAR
				"modulus after division.", EFunctionType.ROUNDINGANDREMAINDER, // NOSONAR
				"MOD(A,B) is A - N*B where N = FLOOR(A/B) if B is not equal "
						+ "to 0. If B is not an integer and the quotient A/B is within "
						+ "roundoff error of an integer, then N is that integer.",
				new FunctionParameterMetadata("a", "A", "The first argument"),
				new FunctionParameterMetadata("b", "B", "The second argument"));
	}

}
