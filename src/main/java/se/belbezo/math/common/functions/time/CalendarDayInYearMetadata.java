/*
 * Describes calendar_day_in_year to FunctionMetadata with a name, a title, the TIME type and help
 * text giving a 1 to 365 range, or 366 in leap years.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarDayInYearMetadata extends FunctionMetadata {
    public CalendarDayInYearMetadata()
    {
        super("calendar_day_in_year",
                "Calendar day of year",EFunctionType.TIME,
                "The current day of the current year of the simulation. " +
                "Returns values between 1 and 365 (366 for leap years)");
    }
}
