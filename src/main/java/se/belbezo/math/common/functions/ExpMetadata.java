/*
 * Describes the one-argument exp function under the EXPONENTIAL category, with an HTML help text
 * and the single parameter a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class ExpMetadata extends FunctionMetadata 
{

	public ExpMetadata()
	{
		// The help text lists the NaN and infinity cases of Math.exp; for example, negative
		// infinity gives positive zero.
		super("exp", "exponential, the value e^a, where e is the base of the natural logarithms." , EFunctionType.EXPONENTIAL,
			"Returns Euler's number e raised to the power of a double value. Special cases:<ul> <li> If the argument is NaN, the result is NaN.</li> <li> If the argument is positive infinity, then the result is positive infinity.</li> <li> If the argument is negative infinity, then the result is positive zero.</li></ul>The computed result must be within 1 ulp of the exact result. Results must be semi-monotonic.",
				new FunctionParameterMetadata( "a" , "A" , "The exponent to raise e to." )
			);
	}
}
