/*
 * Describes calendar_hour to FunctionMetadata with a name, a title, the TIME type and help text
 * giving a 0 to 23 range.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarHourMetadata extends FunctionMetadata {
    public CalendarHourMetadata()
    {
        super("calendar_hour",
                "Calendar hour",EFunctionType.TIME,
                "The current hour of the simulation. Returns values between 0 and 23");
    }
}
