/*
 * Describes calendar_day_in_month to FunctionMetadata with a snake_case name, a title, the TIME
 * type and help text giving its 1 to 31 range.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarDayInMonthMetadata extends FunctionMetadata {
    public CalendarDayInMonthMetadata()
    {
        super("calendar_day_in_month",
                "Calendar day in month",EFunctionType.TIME,
                "The current day of the current month of the simulation. Returns values between 1 and 31");
    }
}
