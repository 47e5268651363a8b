/*
 * Holds one accounting range read from a form object and finds which of its entries a data row
 * falls into. The constructor copies the range id, account type and dimension. It turns each entry
 * into a CalRangeEntry that records, for every divide-basis field name, the id of that field's
 * value, and getValidCalRangeEntry then tests rows against those ids in entry order.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 核算范围
 */
public class CalRange implements Serializable {

	private static final long serialVersionUID = 1073095421184222818L;
	private String[] dividebasis;
	private List<CalRangeEntry> entrys;
	private String caldimension;
	private Long rangeId;
	private String accountType;
	private Long calDimensionID;

	public CalRange(DynamicObject calRange,String[] dividebasis){
		this.dividebasis = dividebasis;
		entrys = new ArrayList<>();
		this.rangeId = calRange.getLong("id");
		this.accountType = calRange.getString("accounttype");
		DynamicObject caldimesion = calRange.getDynamicObject("caldimension");
		// A missing dimension gives id 0 and an empty name.
		if(caldimesion == null){
			this.calDimensionID = 0L;
			this.caldimension = "";
		}else{
			this.calDimensionID = caldimesion.getLong("id");
			this.caldimension = caldimesion.getString("caldimension");
		}
		for(DynamicObject entry : calRange.getDynamicObjectCollection("entry")){
			entrys.add(new CalRangeEntry(entry));
		}
	}
	
	/**
	 * Returns the first matching entry in entry order, or null when none matches.
	 */
	public CalRangeEntry getValidCalRangeEntry(RowX row,RowMeta rowMeta){
		for(CalRangeEntry rangeEntry : entrys){
			if(rangeEntry.isMatchRow(row,rowMeta)){
				return rangeEntry;
			}
		}
		return null;
	}
	
	public boolean isEmpty(){
		return entrys.isEmpty();
	}
	
	public class CalRangeEntry implements Serializable{

		private static final long serialVersionUID = -7628933563046841324L;
		private Map<String,Long> fieldValue = new HashMap<>();
		private String displayName;
		private CalRangeEntry(DynamicObject entry){
			StringBuilder sb = new StringBuilder();
			// Needs dividebasis set before entries are built; a missing value is stored as 0 and
			// shown with a localized placeholder.
			for(String dividebasis : CalRange.this.dividebasis){
				DynamicObject dimesionObj = entry.getDynamicObject(dividebasis);
				fieldValue.put(dividebasis, dimesionObj==null?0L:dimesionObj.getLong("id"));
				sb.append(dimesionObj==null?ResManager.loadKDString("空","CalRange_0","fi-calx-algox"):dimesionObj.getString("name")).append(",");
			}
			// Drops the trailing comma; an entry with no basis fields gets an empty name.
			displayName = sb.length()>0 ? sb.substring(0,sb.length()-1) :"";
		}
		
		/**
		 * Every basis field must equal the row's long value at that field's index; an entry with
		 * no fields matches any row.
		 */
		private boolean isMatchRow(RowX row, RowMeta rowMeta){
			for(Map.Entry<String,Long> entry : fieldValue.entrySet()){
				String key = entry.getKey();
				Long value = entry.getValue();
				int index = rowMeta.getFieldIndex(key);
				if(!value.equals(row.getLong(index))){
					return false;
				}
			}
			return true;
		}

		public String getDisplayName() {
			return displayName;
		}

		public Long getRangeId() {
			return CalRange.this.rangeId;
		}

		public String getCaldimension() {
			return CalRange.this.caldimension;
		}
	}

	public Long getRangeId() {
		return rangeId;
	}

	public String getCaldimension() {
		return caldimension;
	}
	public String getAccountType() {
		return accountType;
	}
	public Long getCalDimensionID() {
		return calDimensionID;
	}

	public String[] getDividebasis() {
		return dividebasis;
	}

	public void setDividebasis(String[] dividebasis) {
		this.dividebasis = dividebasis;
	}
}
