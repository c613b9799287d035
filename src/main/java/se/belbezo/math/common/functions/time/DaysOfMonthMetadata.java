/*
 * Describes the daysOfMonth function to FunctionMetadata with a camelCase name, a title, the TIME
 * type and help text giving a 28 to 31 result. It declares two parameters, year first and then
 * month, and the help text says the year is needed for leap years.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

public class DaysOfMonthMetadata extends FunctionMetadata {
    public DaysOfMonthMetadata() {
        super("daysOfMonth",
                "Number of days for a specific month and year",
                EFunctionType.TIME,
                "Returns the number of days (28 to 31) for a month of a given year. The year " +
                "is required to take leap years into account.",
                new FunctionParameterMetadata("year", "Year", "The year"),
                new FunctionParameterMetadata("month", "Month", "The month"));
    }
}
