/*
 * Describes asinh as a TRIGONOMETRIC function that takes the single argument x, with a short
 * plain-text help line.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AsinhMetadata extends FunctionMetadata 
{

	public AsinhMetadata()
	{
		super("asinh", "inverse hyperbolic sine." , EFunctionType.TRIGONOMETRIC,
			"ASINH(X) is the inverse hyperbolic sine of the element X.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
