/*
 * Describes elapsed_months to FunctionMetadata with a name, a title, the TIME type and help text
 * counting whole months since the simulation start.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class ElapsedMonthsMetadata extends FunctionMetadata {
    public ElapsedMonthsMetadata()
    {
        super("elapsed_months",
                "Elapsed months",EFunctionType.TIME,
                "The (integer) number of months that have passed since the simulation start date");
    }
}
