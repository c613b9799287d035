/*
 * Describes the if function under the LOGICAL category, with three parameter entries, and
 * overrides the argument check so that the third argument may be left out. test first checks the
 * argument count, then passes each supplied value to the parameter entry at the same position.
 */
package se.belbezo.math.common.functions;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class IfMetadata extends FunctionMetadata 
{

	public IfMetadata()
	{
		// The help texts use doubled single quotes as quotation marks, so the Java strings need no
		// escaped double quotes.
		super("if", "if function." , EFunctionType.LOGICAL,
			"IF(logical_test, value_if_true, [value_if_false]) The IF function returns one value if a condition you specify evaluates to TRUE, and another value if that condition evaluates to FALSE. For example, the formula =IF(A1>10,''Over 10'',''10 or less'') returns ''Over 10'' if A1 is greater than 10, and ''10 or less'' if A1 is less than or equal to 10. ",
				new FunctionParameterMetadata( "logical_test" , "logical_test" , "Any value or expression that can be evaluated to TRUE or FALSE. For example, A10=100 is a logical expression; if the value in cell A10 is equal to 100, the expression evaluates to TRUE. Otherwise, the expression evaluates to FALSE. This argument can use any comparison calculation operator." ), new FunctionParameterMetadata( "value_if_true" , "value_if_true" , "The value that you want to be returned if the logical_test argument evaluates to TRUE. For example, if the value of this argument is the text string ''Within budget'' and the logical_test argument evaluates to TRUE, the IF function returns the text ''Within budget.'' If logical_test evaluates to TRUE and the value_if_true argument is omitted (that is, there is only a comma following the logical_test argument), the IF function returns 0 (zero). To display the word TRUE, use the logical value TRUE for the value_if_true argument." ), new FunctionParameterMetadata( "value_if_false" , "value_if_false" , "The value that you want to be returned if the logical_test argument evaluates to FALSE. For example, if the value of this argument is the text string ''Over budget'' and the logical_test argument evaluates to FALSE, the IF function returns the text ''Over budget.'' If logical_test evaluates to FALSE and the value_if_false argument is omitted, (that is, there is no comma following the value_if_true argument), the IF function returns the logical value FALSE. If logical_test evaluates to FALSE and the value of the value_if_false argument is omitted (that is, in the IF function, there is no comma following the value_if_true argument), the IF function returns the value 0 (zero)." )
			);
	}

	@Override
	public void test( Object... parameterValues ) throws IllegalArgumentException
	{
		// Any count other than two or three is rejected before any single value is checked.
		if( parameterValues.length < 2 || parameterValues.length > 3)
		{
			throw new IllegalArgumentException("The number of arguments is wrong");
		}
		
		FunctionParameterMetadata<?>[] parameterMetadata = this.getParameterMetadata();
		// value_if_false is optional, so only the given arguments are tested
		for( int i = 0; i < Math.min( parameterMetadata.length, parameterValues.length ); i++ )
		{
			parameterMetadata[i].test( parameterValues[i] );
		}
	}
	
	
}
