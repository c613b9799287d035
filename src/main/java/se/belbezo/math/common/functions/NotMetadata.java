/*
 * Supplies the fixed description of not, a logical function of a single argument x, whose long
 * text states the result is 1 or 0.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class NotMetadata extends FunctionMetadata {

	public NotMetadata() {
		super("not", "logical not.", EFunctionType.LOGICAL, // NOSONAR
				"NOT(X) performs a logical NOT of X "
						+ "and returns either logical 1 (TRUE) or logical 0 (FALSE).",
				new FunctionParameterMetadata("x", "X", "The argument"));
	}

}
