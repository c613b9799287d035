/*
 * Describes daysOfYear to FunctionMetadata with a name, a title, the TIME type, help text giving
 * 365 or 366, and a single year parameter.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class DaysOfYearMetadata extends FunctionMetadata {
    public DaysOfYearMetadata() {
        super("daysOfYear",
                "Number of days for a year",
                EFunctionType.TIME,
                "Returns the number of days (365 or 366) for a given year.",
                new FunctionParameterMetadata("year", "Year", "The year"));
    }
}
