/*
 * Describes elapsed_years to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole years since the simulation start.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedYearsMetadata extends FunctionMetadata {
    public ElapsedYearsMetadata()
    {
        super("elapsed_years",
                "Elapsed years",EFunctionType.TIME,
                "The (integer) number of years that have passed since the simulation start date");
    }
}
