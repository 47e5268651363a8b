package kd.fi.calx.algox.constant;

/**
 * kd.fi.calx.algox.constant.CreateDiffbillType 
 * 差异单生成方式
 */
public class CreateDiffbillType {
    /**
     * 不生成
     */
    public static final String NO = "no";
    /**
     * 生成差异平衡单
     */
    public static final String DIFF_BALANCE = "diffbalance";

    /**
     * 生成差异调整单
     */
    public static final String DIFF_ADJUST = "diffadjust";
}
