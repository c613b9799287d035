/*
 * Describes the one-argument cos function, whose angle is in radians, under the TRIGONOMETRIC
 * category, with an HTML help text and the single parameter a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class CosMetadata extends FunctionMetadata 
{

	public CosMetadata()
	{
		// The help text lists the NaN and infinity case of Math.cos.
		super("cos", "cosine of argument in radians." , EFunctionType.TRIGONOMETRIC,
			"Returns the trigonometric cosine of an angle. Special case:<ul> <li> If the argument is NaN or an infinity, then the result is NaN.</li></ul>The computed result must be within 1 ulp of the exact result. Results must be semi-monotonic.",
				new FunctionParameterMetadata( "a" , "A" , "An angle, in radians." )
			);
	}
}
