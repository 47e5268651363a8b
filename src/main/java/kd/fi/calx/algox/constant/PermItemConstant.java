package kd.fi.calx.algox.constant;

/***
 *
 * 权限项标识
 *
 *
 */
public class PermItemConstant {

	/**
	 * 期末结账
	 */
	public static final String ITEM_CLOSEACCOUNT = "/O6GR+6VXPQ2";
	/**
	 * 反结账
	 */
	public static final String ITEM_UNCLOSEACCOUNT = "/O6GVID5/Q7Z";

	/**
	 * 结存
	 */
	public static final String ITEM_SETTLEACCOUNT = "4730fc9f000001ae";

	/**
	 * 取消结存
	 */
	public static final String ITEM_UNSETTLEACCOUNT = "4730fc9f000010ae";

	/**
	 * 出库核算
	 */
	public static final String ITEM_CALCULATE = "4730fc9f000025ae";

	/**
	 * 成本差异分摊
	 */
	public static final String ITEM_COSTDIFFSHARE = "0F5JMTD=VQ1B";

}
