/*
 * Describes erfc under the GENERAL category, with the single argument x and a help text that
 * defines it both by its integral and as 1 - erf(x).
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class ErfcMetadata extends FunctionMetadata 
{

	public ErfcMetadata()
	{
		super("erfc", "complementary error function." , EFunctionType.GENERAL,
			"ERFC(X) is the complementary error function for X.<br>The complementary error function is defined as:<br>erfc(x) = 2/sqrt(pi) * integral from x to inf of exp(-t^2) dt.<br>        = 1- erf(x).",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
