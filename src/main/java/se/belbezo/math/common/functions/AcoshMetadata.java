/*
 * Describes acosh as a TRIGONOMETRIC function that takes the single argument x, with a short
 * plain-text help line.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AcoshMetadata extends FunctionMetadata 
{

	public AcoshMetadata()
	{
		super("acosh", "inverse hyperbolic cosine." , EFunctionType.TRIGONOMETRIC,
			"ACOSH(X) is the inverse hyperbolic cosine of the element X.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
