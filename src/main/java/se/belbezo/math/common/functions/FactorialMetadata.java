/*
 * Describes factorial under the ARITHMETIC category, taking the single argument n; for example,
 * n=4 gives 1*2*3*4 = 24.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class FactorialMetadata extends FunctionMetadata 
{

	public FactorialMetadata()
	{
		super("factorial", "factorial function." , EFunctionType.ARITHMETIC,
			"FACTORIAL(N) for scalar N, is the product of all the integers from 1 to N.",
				new FunctionParameterMetadata( "n" , "N" , "The argument" )
			);
	}
}
