/*
 * Describes the time function to FunctionMetadata, using "time" as both its name and its title,
 * with the TIME type and help text.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class TimeMetadata extends FunctionMetadata {
    public TimeMetadata() {
        super("time","time",EFunctionType.TIME,"The current simulation time in the simulation time " +
                "unit");
    }


}
