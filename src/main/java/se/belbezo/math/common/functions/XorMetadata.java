/*
 * Supplies the fixed description of xor, a logical function of two arguments a and b, whose long
 * text states the result is 1 or 0.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class XorMetadata extends FunctionMetadata {

	public XorMetadata() {
		super("xor", "logical xor.", EFunctionType.LOGICAL, // NOSONAR
				"XOR(A,B) performs a logical XOR of A and B "
						+ "and returns either logical 1 (TRUE) or logical 0 (FALSE).",
				new FunctionParameterMetadata("a", "A", "The first argument"),
				new FunctionParameterMetadata("b", "B", "The second argument"));
	}

}
