/*
 * Describes calendar_year to FunctionMetadata with a name, a title, the TIME type and help text;
 * unlike its siblings, it states no value range.
 */
package se.belbezo.math.common.functions.time;

import se.belbezo.math.common.EFunctionType;
import se.belbezo.math.common.FunctionMetadata;

public class CalendarYearMetadata extends FunctionMetadata {
    public CalendarYearMetadata()
    {
        super("calendar_year",
                "Calendar year",EFunctionType.TIME,
                "The current calendar year of the simulation.");
    }
}
