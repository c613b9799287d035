/*
 * Describes the one-argument acos function: its name, a summary, the TRIGONOMETRIC category, an
 * HTML help text and the single parameter a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AcosMetadata extends FunctionMetadata 
{

	public AcosMetadata()
	{
		// The help text lists the NaN case and the 1-ulp accuracy rule of Math.acos.
		super("acos", "the arc cosine of the argument." , EFunctionType.TRIGONOMETRIC,
			"Returns the arc cosine of a value; the returned angle is in the range 0.0 through pi. Special case:<ul> <li> If the argument is NaN or its absolute value is greater than 1, then the result is NaN.</li></ul>The computed result must be within 1 ulp of the exact result. Results must be semi-monotonic.",
				new FunctionParameterMetadata( "a" , "A" , "The value whose arc cosine is to be returned." )
			);
	}
}
