/*
 * Describes time_at to FunctionMetadata with a name, a title, the TIME type, help text and three
 * declared parameters, which take a calendar date and give a simulation time.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class TimeAtMetadata extends FunctionMetadata {
    public TimeAtMetadata() {
        super("time_at",
                "Simulation time at a given year, month and day",
                EFunctionType.TIME,
                "Returns the simulation time at a given year, month and day.",
                new FunctionParameterMetadata("year", "Year", "The year"),
                new FunctionParameterMetadata("month", "Month", "The month"),
                new FunctionParameterMetadata("day", "Day", "The day"));
    }

}
