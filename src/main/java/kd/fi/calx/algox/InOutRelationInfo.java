/*
 * Holds one bill entry on one side of an in/out relation: bill number and ids, quantity, book
 * date, material and cost account, tagged with a type string such as TYPE_IN or TYPE_OUT. The type
 * is set only through the constructor. Equality and hashing use only the entry id and the type, so
 * instances can serve as keys in hash-based sets and maps.
 */
package kd.fi.calx.algox;

import java.math.BigDecimal;
import java.util.Date;

public class InOutRelationInfo {
	public static final String TYPE_IN = "IN";
	public static final String TYPE_OUT = "OUT";
	private String billNumber;
	private Long billId;
	private Long billEntryId;
	/**
	 * Starts at zero so getQty returns a number before setQty is ever called.
	 */
	private BigDecimal qty = BigDecimal.ZERO;
	private Date bookdate;
	private String type;
	private long materialId;
	private long costaccountId;

	public InOutRelationInfo(String type) {
		this.setType(type);
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Long getBillEntryId() {
		return billEntryId;
	}

	public void setBillEntryId(Long billEntryId) {
		this.billEntryId = billEntryId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public Date getBookdate() {
		return bookdate;
	}

	public void setBookdate(Date bookdate) {
		this.bookdate = bookdate;
	}

	public String getType() {
		return type;
	}

	private void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		// Both billEntryId and type are dereferenced here and in equals, so billEntryId must be
		// set before the object is hashed or compared.
		return this.billEntryId.hashCode() + this.type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof InOutRelationInfo) {
			// Bill id, quantity, date, material and cost account are ignored, so two records for
			// the same entry and type count as duplicates.
			return ((InOutRelationInfo) obj).getBillEntryId().longValue() == this.billEntryId.longValue()
					&& ((InOutRelationInfo) obj).getType().equals(this.type);
		}
		return false;
	}

	public long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	public long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(long costaccountId) {
		this.costaccountId = costaccountId;
	}
}
