/*
 * Describes calendar_second to FunctionMetadata with a name, a title, the TIME type and help text
 * giving a 0 to 59 range.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarSecondMetadata extends FunctionMetadata {
    public CalendarSecondMetadata()
    {
        super("calendar_second",
                "Calendar second",EFunctionType.TIME,
                "The current second of the simulation. Returns values between 0 and 59.");
    }
}
