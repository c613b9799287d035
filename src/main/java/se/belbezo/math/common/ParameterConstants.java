/*
 * Declares an empty class with no members or behavior.
 */
package se.belbezo.math.common;

public class ParameterConstants {
}
