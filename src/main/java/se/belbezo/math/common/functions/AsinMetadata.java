/*
 * Describes the one-argument asin function: its name, a summary, the TRIGONOMETRIC category, an
 * HTML help text and the single parameter a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AsinMetadata extends FunctionMetadata 
{

	public AsinMetadata()
	{
		// The help text gives the range -pi/2 to pi/2 and the signed-zero and NaN cases of
		// Math.asin.
		super("asin", "the arc sine of the argument." , EFunctionType.TRIGONOMETRIC,
			"Returns the arc sine of a value; the returned angle is in the range -pi/2 through pi/2. Special cases:<ul> <li> If the argument is NaN or its absolute value is greater than 1, then the result is NaN.</li> <li> If the argument is zero, then the result is a zero with the same sign as the argument.</li></ul>The computed result must be within 1 ulp of the exact result. Results must be semi-monotonic.",
				new FunctionParameterMetadata( "a" , "A" , "The value whose arc sine is to be returned." )
			);
	}
}
