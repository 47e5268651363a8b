/*
 * Declares an empty utility class with no fields or methods.
 */
package kd.fi.calx.algox.util;

public class DynamicObjectUtils {
}
