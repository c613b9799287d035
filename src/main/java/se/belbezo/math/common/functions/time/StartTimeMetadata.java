/*
 * Describes start_time to FunctionMetadata. It is typed CONSTANT rather than TIME, its title is a
 * lowercase sentence, and its help text points to simulation settings.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class StartTimeMetadata extends FunctionMetadata {
    public StartTimeMetadata()
    {
        super("start_time","the first simulation time point.",EFunctionType.CONSTANT,
                "The start time for the simulation (as specified in simulation settings)");
    }
}
