/*
 * Describes calendar_month to FunctionMetadata with a name, a title, the TIME type and help text
 * that numbers January as 1, February as 2 and so on.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarMonthMetadata extends FunctionMetadata {
    public CalendarMonthMetadata()
    {
        super("calendar_month",
                "Calendar month",EFunctionType.TIME,
                "The current calendar month of the simulation. " +
                "Returns 1 for January, 2 for February etc..");
    }
}
