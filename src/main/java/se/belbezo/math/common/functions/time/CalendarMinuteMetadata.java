/*
 * Describes calendar_minute to FunctionMetadata with a name, a title, the TIME type and help text
 * giving a 0 to 59 range.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarMinuteMetadata extends FunctionMetadata {
    public CalendarMinuteMetadata()
    {
        super("calendar_minute",
                "Calendar minute",EFunctionType.TIME,
                "The current minute of the simulation. Returns values between 0 and 59.");
    }
}
