package kd.fi.calx.algox.constant;

/**
 *
 * 存货协同进度常量值
 *
 *
 */
public class ProgressConstant {

	/**
	 * 出库核算进度.正在出库核算跨期期末处理
	 */
	public static final long OUTCAL_STEP00 = 1047020178682303488L;

	/**
	 * 存货协同-出库核算进度-预处理
	 */
	public static final long OUTCAL_STEP01 = 1229515981550833664L;

	/**
	 * "装配调整单分摊过程中"
	 */
	public static final long OUTCAL_STEP02 = 1043473988375819264L;

	/**
	 * 拆卸调整单分摊过程中
	 */
	public static final long OUTCAL_STEP03 = 1043474328139609088L;

	/**
	 * 成本调整单分摊过程中
	 */
	public static final long OUTCAL_STEP04 = 1043474456359482368L;

	/**
	 * 存货协同-出库核算进度-结束处理
	 */
	public static final long OUTCAL_STEP05 = 1234070852702711808L;

}
