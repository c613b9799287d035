/*
 * Describes atanh as a TRIGONOMETRIC function that takes the single argument x, with a short
 * plain-text help line.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AtanhMetadata extends FunctionMetadata 
{

	public AtanhMetadata()
	{
		super("atanh", "inverse hyperbolic tangent." , EFunctionType.TRIGONOMETRIC,
			"ATANH(X) is the inverse hyperbolic tangent of the element X.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
