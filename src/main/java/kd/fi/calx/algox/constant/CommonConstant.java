/*
 * Holds shared scalar constants as public static final fields with no methods: the -1 sentinel
 * INVALID_ID, default ids, a price precision of 10, separators and opaque string codes.
 */
package kd.fi.calx.algox.constant;

public class CommonConstant {
	
	
	public static final long INVALID_ID = -1L;
	public static final String APP_CAL_ID = "/KIUHEXROK3D";
	public static final String CAL_VALUE_KEY = "___";
	public static final String CAL_NAME_KEY = "@@@";
	
	public static final long BAL_SETTING_DEFAULT_ID = 1L;
	public static final String CACULATE_PERMISSION_ID = "4730fc9f000025ae";
	public static final long BASE_MGS_ID = 730148448254487552L;
	/**
	 * The string is backslash-dot, a regular expression for one literal dot. Passed to
	 * String.split, "01.02.03" yields 01, 02 and 03, whereas an unescaped "." would match every
	 * character and leave an empty array.
	 */
	public static final String MATERIALGROUP_SPLIT = "\\.";
	public static final long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L;
	public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;
	public static final long DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT = 773175492709890048L;
	public static final int DEFAULT_PRICEPRECISION=10;
	public static final String COMMA_TAG = ",";
	public static final String CALX_CALCULATEOUT = "2TEF93NS2PXT";
	public static final String CALX_CALCULATEOUTPARTITION = "2TEFFDM0LS74";
	public static final String CALCULATEOUTDATACHECKTASK = "2TEFJ=VTERCM";
	public static final String CALX_DIFFALLOCNEWTASK = "2TEFWWEURC0=";
	public static final String CALX_BALANCERECALTASK = "2TEKDBEX6+ZO";
	public static final String CALX_DIFFALLOC = "2TENGYFUC2TA";
	public static final String CAL_BALANCERECAL = "2TEDDALLDB2J";

}
