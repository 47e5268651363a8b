/*
 * A plain value object that holds one bill entry's grouping data. The constructor sets every
 * field, and the getters only read them. There are no setters, so an instance does not change
 * after it is built.
 */
package kd.fi.calx.algox.diff;

/**
 * 成组单据分录信息：所属成组、核算范围、计算维度值、单据类型、物料
 */
public class GroupBillInfo {
	private String groupId;
	private Long entryId;
	private Long matId;
	private String billType;
	private Long calRangeId;
	// 是否空核算范围
	private boolean isEmpt;
	private String caldimensionVal;

	public GroupBillInfo(String groupId, Long entryId, Long matId, String billType, Long calRangeId, boolean isEmpt,
			String caldimensionVal) {
		this.groupId = groupId;
		this.entryId = entryId;
		this.matId = matId;
		this.billType = billType;
		this.calRangeId = calRangeId;
		this.isEmpt = isEmpt;
		this.caldimensionVal = caldimensionVal;
	}

	public String getGroupId() {
		return groupId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public Long getMatId() {
		return matId;
	}

	public String getBillType() {
		return billType;
	}

	public Long getCalRangeId() {
		return calRangeId;
	}

	public boolean isEmpt() {
		return isEmpt;
	}

	public String getCaldimensionVal() {
		return caldimensionVal;
	}
}
