/*
 * Status codes whose single-letter values CalOutRptHolder stores in the report's fcalstatus
 * column.
 */
package kd.fi.calx.algox.report;

/**
 * 计算报告的状态
 */
public enum RptStatus {
	SUCESS("A"), WARNING("C"), ERROR("B");

	private String value;

	private RptStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
