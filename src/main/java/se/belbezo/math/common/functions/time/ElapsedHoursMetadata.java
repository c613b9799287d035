/*
 * Describes elapsed_hours to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole hours since the simulation start date.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedHoursMetadata extends FunctionMetadata {
    public ElapsedHoursMetadata()
    {
        super("elapsed_hours",
                "Elapsed hours",EFunctionType.TIME,
                "The (integer) number of hours that have passed since the simulation start date");
    }
}
