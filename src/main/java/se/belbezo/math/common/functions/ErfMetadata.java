/*
 * Describes erf under the GENERAL category, with the single argument x and a help text that states
 * its integral definition.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class ErfMetadata extends FunctionMetadata 
{

	public ErfMetadata()
	{
		super("erf", "error function." , EFunctionType.GENERAL,
			"ERF(X) is the error function for X.<br>The error function is defined as:<br>erf(x) = 2/sqrt(pi) * integral from 0 to x of exp(-t^2) dt.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
