/*
 * Supplies the fixed description of useInputBelow, a lookup-category function whose long text
 * shows a call with XI followed by alternating X and Y table values.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class UseInputBelowMetadata extends FunctionMetadata {

	public UseInputBelowMetadata() {
		// Only three parameter descriptors are passed, xi, x and y: one per role, not one per
		// table entry.
		super("useInputBelow", "use input below.", EFunctionType.LOOKUP, // NOSONAR
				"useInputBelow( XI, X1, Y1, X2, Y2, ... Xn, Yn ) "
						+ "will return the YI value from the table [X,Y] using "
						+ "nearest neighbor below interpolation.",
				new FunctionParameterMetadata("xi", "XI",
						"XI value used too \"look-up\" YI in table"),
				new FunctionParameterMetadata("x",
						"X", "Table X values"),
				new FunctionParameterMetadata("y", "Y",
						"Table Y values"));
	}

}
