/*
 * Describes elapsed_days to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole days since the simulation start date.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedDaysMetadata extends FunctionMetadata {
    public ElapsedDaysMetadata()
    {
        super("elapsed_days",
                "Elapsed days",EFunctionType.TIME,
                "The (integer) number of days that have passed since the simulation start date");
    }
}
