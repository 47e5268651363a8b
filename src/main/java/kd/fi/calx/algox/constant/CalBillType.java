/*
 * Defines two string constants, "IN" and "OUT", each equal to its field name.
 */
package kd.fi.calx.algox.constant;

/**
 * description: 单据类型
 */
public class CalBillType {
    public static final String IN = "IN";
    public static final String OUT = "OUT";
}
