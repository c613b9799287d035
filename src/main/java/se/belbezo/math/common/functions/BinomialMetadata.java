/*
 * Describes binomial(n, k) under the ARITHMETIC category, with two parameter entries, n and k, and
 * an HTML help text.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class BinomialMetadata extends FunctionMetadata 
{

	public BinomialMetadata()
	{
		// The help text defines the coefficient as a falling product over k factorial; for
		// example, n=5 and k=2 give 5*4/(1*2) = 10.
		super("binomial", "the binomial coefficient." , EFunctionType.ARITHMETIC,
			"BINOMIAL(N,K) returns the binomial coefficient, often also referred to as \"n over k\" or \"n choose k\".<br>The binomial coefficient is defined as <tt>(n * n-1 * ... * n-k+1 ) / ( 1 * 2 * ... * k )",
				new FunctionParameterMetadata( "n" , "N" , "The number of \"things\"" ), 
				new FunctionParameterMetadata( "k" , "K" , "The number of things to be choosen from the N set" )
			);
	}
}
