/*
 * Describes elapsed_minutes to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole minutes since the simulation start.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedMinutesMetadata extends FunctionMetadata {
    public ElapsedMinutesMetadata()
    {
        super("elapsed_minutes",
                "Elapsed minutes",EFunctionType.TIME,
                "The (integer) number of minutes that have passed since the simulation start date");
    }
}
