/*
 * Carries the inputs and outputs of one matrix calculation for a sub-element. These are the list
 * of domain ids, a constant coefficient vector and a variable coefficient matrix, maps of period
 * quantities and costs keyed by Object, the result array, a price per domain keyed by String, two
 * lists of integer positions, and an error message. Every member is a plain field behind a getter
 * and setter with no validation or computation. The object keeps no invariant between array
 * lengths, list sizes and map contents, so callers must fill it consistently. Except for exMsg,
 * every field is null until set.
 */
package kd.fi.calx.algox.matrix.obj;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class MatrixInfo {
	private List<String> domainIds;//域信息列表
	/**
	 * The setter stores the array reference, not a copy, so later writes to the caller's array, or
	 * to the array returned by getConstantCoef, change this object's state.
	 */
	private BigDecimal[] constantCoef;//矩阵常数系数向量
	/**
	 * Stored by reference like constantCoef; the object does not check that the matrix is square
	 * or matches the vector's length.
	 */
	private BigDecimal[][] variableCoef;//矩阵变量系数
	/**
	 * The Object-keyed maps accept any key type; matching keys across these maps depends entirely
	 * on the code that fills them.
	 */
	private Map<Object, BigDecimal> transInQtys;//本期调入
	private Map<Object, BigDecimal> beginQtys;//期初数量
	private Map<Object, BigDecimal> inQtys;//本期入库
	private Map<Object, BigDecimal> beginCosts;//期初成本
	private Map<Object, BigDecimal> fixedOutCosts;//本期出库-固定成本
	private Map<Object, BigDecimal> fixedInCosts;//本期入库-固定成本
	private Map<Object, BigDecimal> destDomainTransOutQtyMap;//本期调入来源的调出信息
	private Map<Object, BigDecimal> transOutQtys;//本期调出
	private Map<Object, BigDecimal> fixedOutQtys;//本期出库-固定数量
	private Map<Object, BigDecimal> outQtys;//本期出库
	private Long subelementId;
	/**
	 * Stored as given, with no check that its length matches domainIds or constantCoef.
	 */
	private BigDecimal[] resolveResult;
	/**
	 * Keyed by String, unlike the Object-keyed quantity and cost maps.
	 */
	private Map<String, BigDecimal> domainPriceMap;
	private List<Integer> noOutPutIndex;
	private List<Integer> noInPutIndex;

	/**
	 * Starts as an empty string, so getExMsg returns non-null unless setExMsg is given null.
	 */
	private String exMsg = "";


	public void setDomainIds(List<String> domainIds) {
		this.domainIds = domainIds;
	}

	public List<String> getDomainIds() {
		return domainIds;
	}


	/**
	 * Assigns the reference directly; the array is not copied.
	 */
	public void setConstantCoef(BigDecimal[] constantCoef) {
		this.constantCoef = constantCoef;
	}

	public BigDecimal[] getConstantCoef() {
		return constantCoef;
	}

	public void setVariableCoef(BigDecimal[][] variableCoef) {
		this.variableCoef = variableCoef;
	}

	public BigDecimal[][] getVariableCoef() {
		return variableCoef;
	}

	/**
	 * The map reference is kept as is, so entries the caller adds afterwards are visible through
	 * getTransInQtys.
	 */
	public void setTransInQtys(Map<Object, BigDecimal> transInQtys) {
		this.transInQtys = transInQtys;
	}

	public Map<Object, BigDecimal> getTransInQtys() {
		return transInQtys;
	}

	public void setBeginQtys(Map<Object, BigDecimal> beginQtys) {
		this.beginQtys = beginQtys;
	}

	public Map<Object, BigDecimal> getBeginQtys() {
		return beginQtys;
	}

	public void setInQtys(Map<Object, BigDecimal> inQtys) {
		this.inQtys = inQtys;
	}

	public Map<Object, BigDecimal> getInQtys() {
		return inQtys;
	}

	public void setBeginCosts(Map<Object, BigDecimal> beginCosts) {
		this.beginCosts = beginCosts;
	}

	public Map<Object, BigDecimal> getBeginCosts() {
		return beginCosts;
	}

	public void setFixedOutCosts(Map<Object, BigDecimal> fixedOutCosts) {
		this.fixedOutCosts = fixedOutCosts;
	}

	public Map<Object, BigDecimal> getFixedOutCosts() {
		return fixedOutCosts;
	}

	public void setFixedInCosts(Map<Object, BigDecimal> fixedInCosts) {
		this.fixedInCosts = fixedInCosts;
	}

	public Map<Object, BigDecimal> getFixedInCosts() {
		return fixedInCosts;
	}

	public void setDestDomainTransOutQtyMap(Map<Object, BigDecimal> destDomainTransOutQtyMap) {
		this.destDomainTransOutQtyMap = destDomainTransOutQtyMap;
	}

	public Map<Object, BigDecimal> getDestDomainTransOutQtyMap() {
		return destDomainTransOutQtyMap;
	}

	public void setTransOutQtys(Map<Object, BigDecimal> transOutQtys) {
		this.transOutQtys = transOutQtys;
	}

	public Map<Object, BigDecimal> getTransOutQtys() {
		return transOutQtys;
	}

	public void setFixedOutQtys(Map<Object, BigDecimal> fixedOutQtys) {
		this.fixedOutQtys = fixedOutQtys;
	}

	public Map<Object, BigDecimal> getFixedOutQtys() {
		return fixedOutQtys;
	}

	public void setOutQtys(Map<Object, BigDecimal> outQtys) {
		this.outQtys = outQtys;
	}

	public Map<Object, BigDecimal> getOutQtys() {
		return outQtys;
	}

	public void setSubelementId(Long subelementId) {
		this.subelementId = subelementId;
	}

	public Long getSubelementId() {
		return subelementId;
	}

	public void setResolveResult(BigDecimal[] resolveResult) {
		this.resolveResult = resolveResult;
	}

	public BigDecimal[] getResolveResult() {
		return resolveResult;
	}

	public void setDomainPriceMap(Map<String, BigDecimal> domainPriceMap) {
		this.domainPriceMap = domainPriceMap;
	}

	public Map<String, BigDecimal> getDomainPriceMap() {
		return domainPriceMap;
	}

	/**
	 * Like every setter here, it keeps the caller's list itself, so later changes to that list
	 * show through the getter.
	 */
	public void setNoOutPutIndex(List<Integer> noOutPutIndex) {
		this.noOutPutIndex = noOutPutIndex;
	}

	public void setNoInPutIndex(List<Integer> noInPutIndex) {
		this.noInPutIndex = noInPutIndex;
	}

	public List<Integer> getNoInPutIndex() {
		return noInPutIndex;
	}

	public List<Integer> getNoOutPutIndex() {
		return noOutPutIndex;
	}

	public void setExMsg(String exMsg) {
		this.exMsg = exMsg;
	}

	public String getExMsg() {
		return exMsg;
	}
}
