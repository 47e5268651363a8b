/*
 * Serializable holder for one field of a multi-field key, pairing a property name with its
 * database column and the name of the entry that holds it; it has only getters and setters.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;

/**
 * 多字段主键实体类
 *
 */
public class EntityExInfo implements Serializable {
	private static final long serialVersionUID = -3740576401687609029L;
	private String propertyName;
	private String dbField;
	// 如果该字段在单据行上，entryName为单据行名称，如果字段在头上，entryName为空字符串
	private String entryName;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getDbField() {
		return dbField;
	}

	public void setDbField(String dbField) {
		this.dbField = dbField;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

}
