/*
 * Describes elapsed_seconds to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole seconds since the simulation start.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedSecondsMetadata extends FunctionMetadata {
    public ElapsedSecondsMetadata()
    {
        super("elapsed_seconds",
                "Elapsed seconds",EFunctionType.TIME,
                "The (integer) number of seconds that have passed since the simulation start date");
    }
}
