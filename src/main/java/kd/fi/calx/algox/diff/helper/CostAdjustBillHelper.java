/*
 * Declares a public helper class with no fields or methods.
 */
package kd.fi.calx.algox.diff.helper;

public class CostAdjustBillHelper {
}
