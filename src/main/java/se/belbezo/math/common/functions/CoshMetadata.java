/*
 * Describes cosh as a TRIGONOMETRIC function that takes the single argument x, with a short
 * plain-text help line.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class CoshMetadata extends FunctionMetadata 
{

	public CoshMetadata()
	{
		super("cosh", "hyperbolic cosine." , EFunctionType.TRIGONOMETRIC,
			"COSH(X) is the hyperbolic cosine of the element X.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
