/*
 * Maps each valuation algorithm code to a localized display name. Each constant pairs its code
 * with a reference to one of the private loaders below. Each loader fetches its text from
 * ResManager under the "fi-calx-algox" project with its own resource key. getName turns a stored
 * code back into that text by scanning the constants.
 */
package kd.fi.calx.algox.accounttype;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * 算法类型枚举类，定义所有算法编码及标准国际化
 */
public enum AccountTypeEnum {

	/**
	 * Each description is resolved again on every call to getDesc and getName, in the current
	 * user's language.
	 */
	WEIGHTAVG("A", AccountTypeEnum::getWeightavg), // 加权平均
	SPPRICE("F", AccountTypeEnum::getSpprice), // 个别计价
	MOVEDAVG_INTIME("C", AccountTypeEnum::getMovedavgIntime), // 实时移动
	STANDARDCOST("D", AccountTypeEnum::getStandardCost), // 标准成本法
	FIFO("E", AccountTypeEnum::getFIFO), // 先进先出
	FIN_FOUT_PERIOD("G", AccountTypeEnum::getFinFoutPeriod);// 先进先出法（月末）

	/**
	 * Algorithm code, compared case-sensitively with String.equals in getName.
	 */
	private String value;
	/**
	 * Holds a loader method rather than a string, so the text is fetched from ResManager only when
	 * getDesc asks for it.
	 */
	private Supplier<String> desc;

	private static String getWeightavg() {
		return ResManager.loadKDString("加权平均法","AccountTypeEnum_0",
				"fi-calx-algox", new Object[0]);
	}

	private static String getSpprice() {
		return ResManager.loadKDString("个别计价法", "AccountTypeEnum_1",
				"fi-calx-algox", new Object[0]);
	}

	private static String getMovedavgIntime() {
		return ResManager.loadKDString("实时移动加权平均法", "AccountTypeEnum_3",
				"fi-calx-algox", new Object[0]);
	}

	private static String getFIFO() {
		return ResManager.loadKDString("先进先出法（实时）","AccountTypeEnum_4",
				"fi-calx-algox", new Object[0]);
	}

	private static String getStandardCost() {
		return ResManager.loadKDString("标准成本法", "AccountTypeEnum_5",
				"fi-calx-algox", new Object[0]);
	}

	private static String getFinFoutPeriod() {
		return ResManager.loadKDString("先进先出法（月末）", "AccountTypeEnum_6",
				"fi-calx-algox", new Object[0]);
	}

	private AccountTypeEnum(String value, Supplier<String> desc) {
		this.value = value;
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

	public String getDesc() {
		return desc.get();
	}
	
	/**
	 * 检查计价方案的计价算法是否存在，如果存在，则返回算法的国际化文本
	 * @param accounttype 算法编码
	 */
	public static String getName(String accounttype) {
		// Scans the constants linearly, stopping at the first one whose code matches. For example,
		// "E" returns the FIFO text. An unknown code such as "B", or a null argument, matches
		// nothing and the method returns null.
		for (AccountTypeEnum at : AccountTypeEnum.values()) {
			if (at.getValue().equals(accounttype)) {
				return at.getDesc();
			}
		}
		return null;
	}
}
