/*
 * Holds the three string codes for handling earlier cost adjustments: none, proportional or full.
 */
package kd.fi.calx.algox.constant;

public class PrevCostAdjustConstant {
    /**
     * 不处理
     */
    public static final String NO = "no";

    /**
     * 按比例调整
     */
    public static final String PROPORTION = "proportion";

    /**
     * 全部调整
     */
    public static final String ALL = "all";
}
