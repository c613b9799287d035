/*
 * Describes the two-argument four-quadrant arctangent under the TRIGONOMETRIC category, declaring
 * its parameter entries x first and then y.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class Atan2Metadata extends FunctionMetadata 
{

	public Atan2Metadata()
	{
		// The bound in the help text uses HTML escapes for the less-or-equal signs.
		super("atan2", "four quadrant inverse tangent." , EFunctionType.TRIGONOMETRIC,
			"ATAN2(Y,X) is the four quadrant arctangent of the elements X and Y. <br>-pi &lt;= ATAN2(Y,X) &lt;= pi.",
				new FunctionParameterMetadata( "x" , "X" , "The first argument" ), new FunctionParameterMetadata( "y" , "Y" , "The second argument" )
			);
	}
}
