/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package kd.fi.calx.algox.diff.checker;

public class DiffAllocDataChecker {
}
