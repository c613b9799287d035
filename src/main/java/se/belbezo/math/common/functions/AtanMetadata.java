/*
 * Describes the one-argument atan function: its name, a summary, the TRIGONOMETRIC category, an
 * HTML help text and the single parameter a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AtanMetadata extends FunctionMetadata 
{

	public AtanMetadata()
	{
		// The help text gives the range -pi/2 to pi/2 and the NaN and signed-zero cases of
		// Math.atan.
		super("atan", "the arc tangent of the argument." , EFunctionType.TRIGONOMETRIC,
			"Returns the arc tangent of a value; the returned angle is in the range -pi/2 through pi/2. Special cases:<ul> <li> If the argument is NaN, then the result is NaN.</li> <li> If the argument is zero, then the result is a zero with the same sign as the argument.</li></ul>The computed result must be within 1 ulp of the exact result. Results must be semi-monotonic.",
				new FunctionParameterMetadata( "a" , "A" , "The value whose arc tangent is to be returned." )
			);
	}
}
