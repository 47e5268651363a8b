/*
 * Holds the values for one cost adjustment detail line: an entry id, cost element and sub-element
 * ids, the line amount and thirteen ddiff_ amounts. Nothing is computed here. Values arrive
 * through one of three constructors or the setters and leave through the getters. Every field
 * starts null, so a reader must treat an unset amount as null rather than zero. DETAILPARMS_OP_KEY
 * gives callers one shared string constant for naming these params.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.math.BigDecimal;

public class CostAdjustDetailParams implements Serializable{
	/**
	 * Kept fixed so that serialized instances keep matching this class; changing it makes Java
	 * deserialization of earlier streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -5576315422258977031L;
	public static final String DETAILPARMS_OP_KEY = "CostAdjustDetailParms";
	
	/**
	 * The three ids are typed Object, so the class accepts whatever id type callers pass and does
	 * no conversion or check.
	 */
	private Object entryid=null;
	private Object costElementId=null;
	private Object costSubElementId=null;
	private java.math.BigDecimal adjustAmt=null;      //成本调整单明细行金额
	/**
	 * Thirteen ddiff_ amounts follow. None has a default, and each stays null unless the full
	 * constructor or its setter supplies it.
	 */
	private java.math.BigDecimal ddiff_g=null;
	private java.math.BigDecimal ddiff_h=null;
	private java.math.BigDecimal ddiff_k=null;
	private java.math.BigDecimal ddiff_p=null;
	private java.math.BigDecimal ddiff_q=null;
	private java.math.BigDecimal ddiff_r=null;
	private java.math.BigDecimal ddiff_m=null;
	private java.math.BigDecimal ddiff_s=null;
	private java.math.BigDecimal ddiff_t=null;
	private java.math.BigDecimal ddiff_c=null;
	private java.math.BigDecimal ddiff_x=null;
	private java.math.BigDecimal ddiff_w=null;
	private java.math.BigDecimal ddiff_y=null;
	
	public CostAdjustDetailParams(){
		
	}
	
	/**
	 * Fills only the ids and the line amount; every ddiff_ field keeps its null.
	 */
	public CostAdjustDetailParams(Object entryid,Object costElementId,Object costSubElementId,
			java.math.BigDecimal adjustAmt){
		this.entryid = entryid;
		this.costElementId = costElementId;
		this.costSubElementId = costSubElementId;
		this.adjustAmt = adjustAmt;
	}
	
	/**
	 * Arguments after adjustAmt bind in the order g, h, k, p, q, r, m, s, t, c, x, w, y, which is
	 * not alphabetical, so a caller must follow this exact order or amounts land in the wrong
	 * fields.
	 */
	public CostAdjustDetailParams(Object entryid,Object costElementId,Object costSubElementId,
			java.math.BigDecimal adjustAmt,java.math.BigDecimal ddiff_g,
			java.math.BigDecimal ddiff_h, java.math.BigDecimal ddiff_k,
			java.math.BigDecimal ddiff_p, java.math.BigDecimal ddiff_q,
			java.math.BigDecimal ddiff_r, java.math.BigDecimal ddiff_m,
			java.math.BigDecimal ddiff_s, java.math.BigDecimal ddiff_t,
			java.math.BigDecimal ddiff_c, java.math.BigDecimal ddiff_x, 
			java.math.BigDecimal ddiff_w,java.math.BigDecimal ddiff_y){
		this.entryid = entryid;
		this.costElementId = costElementId;
		this.costSubElementId = costSubElementId;
		this.adjustAmt = adjustAmt;
		this.ddiff_g = ddiff_g;
		this.ddiff_h = ddiff_h;
		this.ddiff_k = ddiff_k;
		this.ddiff_p = ddiff_p;
		this.ddiff_q = ddiff_q;
		this.ddiff_r = ddiff_r;
		this.ddiff_m = ddiff_m;
		this.ddiff_s = ddiff_s;
		this.ddiff_t = ddiff_t;
		this.ddiff_c = ddiff_c;
		this.ddiff_x = ddiff_x;
		this.ddiff_w = ddiff_w;
		this.ddiff_y = ddiff_y;
	}
	public Object getEntryid() {
		return entryid;
	}
	public void setEntryid(Object entryid) {
		this.entryid = entryid;
	}
	public Object getCostElementId() {
		return costElementId;
	}
	public void setCostElementId(Object costElementId) {
		this.costElementId = costElementId;
	}
	public Object getCostSubElementId() {
		return costSubElementId;
	}
	public void setCostSubElementId(Object costSubElementId) {
		this.costSubElementId = costSubElementId;
	}
	/**
	 * Getters return the stored reference directly; BigDecimal is immutable, so sharing it cannot
	 * change this object.
	 */
	public java.math.BigDecimal getAdjustAmt() {
		return adjustAmt;
	}
	public void setAdjustAmt(java.math.BigDecimal adjustAmt) {
		this.adjustAmt = adjustAmt;
	}
	public java.math.BigDecimal getDdiff_g() {
		return ddiff_g;
	}
	public void setDdiff_g(java.math.BigDecimal ddiff_g) {
		this.ddiff_g = ddiff_g;
	}
	public java.math.BigDecimal getDdiff_h() {
		return ddiff_h;
	}
	public void setDdiff_h(java.math.BigDecimal ddiff_h) {
		this.ddiff_h = ddiff_h;
	}
	public java.math.BigDecimal getDdiff_k() {
		return ddiff_k;
	}
	public void setDdiff_k(java.math.BigDecimal ddiff_k) {
		this.ddiff_k = ddiff_k;
	}
	public java.math.BigDecimal getDdiff_p() {
		return ddiff_p;
	}
	public void setDdiff_p(java.math.BigDecimal ddiff_p) {
		this.ddiff_p = ddiff_p;
	}
	public java.math.BigDecimal getDdiff_q() {
		return ddiff_q;
	}
	public void setDdiff_q(java.math.BigDecimal ddiff_q) {
		this.ddiff_q = ddiff_q;
	}
	public java.math.BigDecimal getDdiff_r() {
		return ddiff_r;
	}
	public void setDdiff_r(java.math.BigDecimal ddiff_r) {
		this.ddiff_r = ddiff_r;
	}
	public java.math.BigDecimal getDdiff_m() {
		return ddiff_m;
	}
	public void setDdiff_m(java.math.BigDecimal ddiff_m) {
		this.ddiff_m = ddiff_m;
	}
	public java.math.BigDecimal getDdiff_s() {
		return ddiff_s;
	}
	public void setDdiff_s(java.math.BigDecimal ddiff_s) {
		this.ddiff_s = ddiff_s;
	}
	public java.math.BigDecimal getDdiff_t() {
		return ddiff_t;
	}
	public void setDdiff_t(java.math.BigDecimal ddiff_t) {
		this.ddiff_t = ddiff_t;
	}
	public java.math.BigDecimal getDdiff_c() {
		return ddiff_c;
	}
	public void setDdiff_c(java.math.BigDecimal ddiff_c) {
		this.ddiff_c = ddiff_c;
	}
	public java.math.BigDecimal getDdiff_x() {
		return ddiff_x;
	}
	public void setDdiff_x(java.math.BigDecimal ddiff_x) {
		this.ddiff_x = ddiff_x;
	}
	public java.math.BigDecimal getDdiff_w() {
		return ddiff_w;
	}
	public void setDdiff_w(java.math.BigDecimal ddiff_w) {
		this.ddiff_w = ddiff_w;
	}

	public java.math.BigDecimal getDdiff_y() {
		return ddiff_y;
	}

	/**
	 * Like every setter here, accepts null and overwrites the value without validation.
	 */
	public void setDdiff_y(java.math.BigDecimal ddiff_y) {
		this.ddiff_y = ddiff_y;
	}
	
}
