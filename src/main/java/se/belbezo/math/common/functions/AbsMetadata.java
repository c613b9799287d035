/*
 * Describes the one-argument abs function for the function catalogue: its name, a summary, the
 * GENERAL category, an HTML help text and a single parameter, a.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class AbsMetadata extends FunctionMetadata 
{

	public AbsMetadata()
	{
		// The help text is HTML with a list of special cases, matching those of Math.abs.
		super("abs", "absolute value of the argument." , EFunctionType.GENERAL,
			"Returns the absolute value of a double value. If the argument is not negative, the argument is returned. If the argument is negative, the negation of the argument is returned. Special cases:<ul> <li> If the argument is positive zero or negative zero, the result is positive zero.</li> <li> If the argument is infinite, the result is positive infinity. </li> <li> If the argument is NaN, the result is NaN.</li></ul>",
				new FunctionParameterMetadata( "a" , "A" , "The argument whose absolute value is to be determined." )
			);
	}
}
