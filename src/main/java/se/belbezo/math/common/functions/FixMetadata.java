/*
 * Describes fix, which rounds toward zero, under the ROUNDINGANDREMAINDER category with the single
 * argument x; for example, -2.7 gives -2.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class FixMetadata extends FunctionMetadata 
{

	public FixMetadata()
	{
		super("fix", "round towards zero." , EFunctionType.ROUNDINGANDREMAINDER,
			"FIX(X) rounds the element X to the nearest integers towards zero.",
				new FunctionParameterMetadata( "x" , "X" , "The argument" )
			);
	}
}
