/*
 * Describes end_time to FunctionMetadata. It is typed CONSTANT rather than TIME, its title is a
 * lowercase sentence, and its help text points to simulation settings.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class EndTimeMetadata extends FunctionMetadata {
    public EndTimeMetadata()
    {
        super("end_time","the last simulation time point.",EFunctionType.CONSTANT,
                "The end time for the simulation (as specified in simulation settings)");
    }
}
