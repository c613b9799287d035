/*
 * Describes calendar_day_in_week to FunctionMetadata with a name, a title, the TIME type and help
 * text that numbers Monday as 1, Tuesday as 2 and onward.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarDayInWeekMetadata extends FunctionMetadata {
    public CalendarDayInWeekMetadata()
    {
        super("calendar_day_in_week",
                "Calendar day in week",EFunctionType.TIME,
                "The current day of the current calendar week. " +
                "Returns 1 for Monday, 2 for Tuesday etc.");
    }
}
