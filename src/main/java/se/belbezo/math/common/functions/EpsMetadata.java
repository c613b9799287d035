/*
 * Describes eps as a CONSTANT; it passes no parameter entries, so it takes no arguments.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class EpsMetadata extends FunctionMetadata 
{

	public EpsMetadata()
	{
		super("eps", "spacing of floating point numbers." , EFunctionType.CONSTANT,
			"EPS is the distance from 1.0 to the next larger double precision number, that is EPS = 2^(-52)."
			);
	}
}
