/*
 * Describes the two-argument hypot under the EXPONENTIAL category, with parameters a and b; for
 * example, a=3 and b=4 give 5.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class HypotMetadata extends FunctionMetadata 
{

	public HypotMetadata()
	{
		super("hypot", "robust computation of the square root of the sum of squares." , EFunctionType.EXPONENTIAL,
			"C = HYPOT(A,B) returns SQRT(ABS(A).^2+ABS(B).^2) carefully computed to avoid underflow and overflow.",
				new FunctionParameterMetadata( "a" , "A" , "The first argument" ), new FunctionParameterMetadata( "b" , "B" , "The second argument" )
			);
	}
}
