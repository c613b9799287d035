/*
 * Describes interpolationExtrapolation under the LOOKUP category. It declares three parameter
 * entries, the lookup value xi and one entry each for the table's X and Y values, while its help
 * text writes the table as repeated X,Y pairs.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class InterpolationExtrapolationMetadata extends FunctionMetadata 
{

	public InterpolationExtrapolationMetadata()
	{
		// The help text states that values outside the X range are extrapolated linearly.
		super("interpolationExtrapolation", "linear interpolation with extrapolation." , EFunctionType.LOOKUP,
			"interpolationExtrapolation( XI, X1, Y1, X2, Y2, ... Xn, Yn ) will return the YI value from the table [X,Y] using linear interpolation, extrapolates outside the interval spanned by X.",
				new FunctionParameterMetadata( "xi" , "XI" , "XI value used too \"look-up\" YI in table" ), new FunctionParameterMetadata( "x" , "X" , "Table X values" ), new FunctionParameterMetadata( "y" , "Y" , "Table Y values" )
			);
	}
}
