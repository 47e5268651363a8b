/*
 * Builds a difference-allocation report for each group of input rows and writes it to a header
 * table, an entry table and a detail table, while emitting the bill ids each row carries. reduce
 * takes the header from the first row, then for every row and each of the thirteen difference
 * types calls getEntrys. On the first sight of a type and subelement, getEntrys creates the fixed
 * summary lines through dealEntyFixedData; after that it accumulates inbound or outbound amounts
 * per outbound bill type and adds detail lines per bill entry. Balances live in a map keyed by
 * difference type and subelement: fixed lines update it as they are built, and a final pass over
 * the entries in insertion order adds the running balance to each bill-type line before saveToDB
 * writes everything. All lookups go through rowMeta and the precomputed maps in rateService and
 * rateMap, so these must share one row layout and key format.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.model.DealGenDiffParamService;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Fields are set once in the constructor and only read afterwards; all per-group state lives in
 * local maps passed between the private methods, so one instance can reduce many groups.
 */
public class DealGenDiffAllocRptFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 7900162346554482209L;
	
	/**
	 * Layout of the input rows; every column lookup, including the diffType_ amount columns and
	 * the name columns, resolves its index here.
	 */
	protected RowMeta rowMeta;
	
	/**
	 * Outbound difference rate per difference type and cost domain, keyed as type@costDomain, the
	 * same format getDiffKey builds.
	 */
	protected Map<String, BigDecimal> rateMap;
	
	protected DiffAllocParamter allocParam;
	
	/**
	 * Supplies precomputed amount and quantity maps keyed by the strings from getDiffKeyNoMD5 or
	 * getQtyKey.
	 */
	protected DealGenDiffParamService rateService;
	
	// G,H,K,P,Q,R  消耗  M/S/T  调整  C  出售 X/W材料转库/交付  Y 现存
	protected static final String diffTypes="G,H,K,P,Q,R,M,S,T,C,X,W,Y";

	/**
	 * Only these dimensions feed the hashed key stored in header column 15; other configured
	 * dimensions are ignored there.
	 */
	private HashSet<String> calSysDefaultDims = Sets.newHashSet("configuredcode", "assist", "tracknumber", "project",
			"lot", "costaccount", "material", "calorg");
	
	/**
	 * Dimensions left out of both the displayed dimension names and the joined dimension values
	 * written to the header.
	 */
	private static final Set<String> noDisPlayDims = new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("calorg");
			add("material");
			add("costaccount");
			add("assist");
		}
	};
	
	public DealGenDiffAllocRptFunction(RowMeta rowMeta,DiffAllocParamter allocParam,
			Map<String, BigDecimal> rateMap,DealGenDiffParamService rateService) {
		this.rowMeta=rowMeta;
		this.rateMap=rateMap;
		this.allocParam=allocParam;
		this.rateService=rateService;
	}
	
	/**
	 * Three output columns; reduce emits rows with values in this same order: standard cost
	 * difference bill ids, adjustment bill ids, material id.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		Field[] resultFields = new Field[3];
		resultFields[0] = new Field("stdcostdiffbillids", DataType.StringType);
		resultFields[1] = new Field("costadjustbillids", DataType.StringType);
		resultFields[2] = new Field("materialid",DataType.LongType);
		return new RowMeta(resultFields);
	}

	/**
	 * Handles one group. One header id is reserved before reading rows, and startSeq is threaded
	 * through getEntrys so each new type and subelement block gets its own range of sequence
	 * numbers.
	 */
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		
		Iterator<RowX> it=rows.iterator();
		
		Object[] header=null;
		
		// Insertion order matters: the balance pass below walks entries in the order they were
		// added, so for a type and subelement it continues after the fixed lines and then follows
		// the bill-type lines.
		Map<String,Object[]> entrys=new LinkedHashMap<>(16);
		
		// Detail lines keyed by type, outbound bill entry and subelement; a later row with the
		// same key replaces the earlier detail.
		Map<String,Object[]> details=new HashMap<>(16);
		
		// Last used sequence per type#subelement block, or -1 when that block was dropped because
		// its balance was zero.
		Map<String ,Integer> entrySeqMap=new HashMap<>(16);
		
		// Next detail sequence per type#outbilltype#subelement.
		Map<String ,Integer> detailSeqMap=new HashMap<>(16);
		
		// 单据期初金额
		Map<String,BigDecimal> balaAmtMap=new HashMap<>(16);
		
		Boolean isFirstRow = Boolean.TRUE;
		
		Long headerId=DBServiceHelper.genLongIds("t_cal_diffallocrpt", 1)[0];
		int  startSeq=0;
		while(it.hasNext()) {
			RowX row=it.next();
			// Header fields are read from the first row only; later rows of the group add entries
			// and details but never change the header.
			if(isFirstRow) {
				header=getHeaderValues(headerId,row);
				isFirstRow = Boolean.FALSE;
			}
			startSeq=getEntrys(startSeq, headerId, row, entrySeqMap, balaAmtMap, detailSeqMap, entrys, details);
			
			// getRowValue turns a null string into a single space, so rows without adjustment bill
			// ids compare equal to " " and are not emitted.
			String adjustBillIds =(String)getRowValue(row,"adjsutbillid");
			String stdcostDiffBillIds=(String)getRowValue(row,"stdcostdiffbillid");
			if(!" ".equals(adjustBillIds)) {
				Long materialId=(Long)getRowValue(row,"material");
				collector.collect(new RowX(new Object[]{stdcostDiffBillIds,adjustBillIds,materialId}));
			}
		}
		
		// Runs after all rows so each bill-type entry holds its final summed amount. Slot 9 still
		// holds the IN or OUT marker and is replaced here by a balance equation; fixed lines
		// already carry an equation or a blank, so they are skipped.
		for (Map.Entry<String, Object[]> entry : entrys.entrySet()) {
			if("IN".equals(entry.getValue()[9])) {
				String balAmtKey=entry.getValue()[3].toString()+"@"+entry.getValue()[6].toString();
				// Negative amounts were stored wrapped in parentheses by toBigDecimalString, so
				// these are stripped before parsing: "(-4.00)" becomes -4.00.
				BigDecimal effectValue=new BigDecimal(entry.getValue()[7].toString().replace("(","").replace(")",""));
				BigDecimal balAmt=balaAmtMap.get(balAmtKey)==null?BigDecimal.ZERO:balaAmtMap.get(balAmtKey);
				// Example at precision 2: balance 10 and inbound 5 give "10.00+5.00=15.00", and 15
				// is stored for the next entry of the same type and subelement.
				entry.getValue()[9]=toBigDecimalString(balAmt.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
										"+"+toBigDecimalString(effectValue.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
										"="+toBigDecimalString(effectValue.add(balAmt).setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
				balaAmtMap.put(balAmtKey, effectValue.add(balAmt));
			}else if ("OUT".equals(entry.getValue()[9])){
				String balAmtKey=entry.getValue()[3].toString()+"@"+entry.getValue()[6].toString();
				BigDecimal effectValue=new BigDecimal(entry.getValue()[8].toString().replace("(","").replace(")",""));
				BigDecimal balAmt=balaAmtMap.get(balAmtKey)==null?BigDecimal.ZERO:balaAmtMap.get(balAmtKey);
				// Outbound subtracts: balance 15 with outbound 20 gives "15.00-20.00=(-5.00)".
				entry.getValue()[9]=toBigDecimalString(balAmt.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
										"-"+toBigDecimalString(effectValue.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
										"="+toBigDecimalString(balAmt.subtract(effectValue).setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
				balaAmtMap.put(balAmtKey, balAmt.subtract(effectValue));
			}
		}
		
		// saveToDB writes nothing when no entry survived, though a header id was already
		// generated.
		saveToDB(header, entrys, details);
		
	}
	
	
	/**
	 * Fills the 16 header slots in the column order of the header insert in saveToDB; slot 7 is
	 * the fixed account type D, and slots 11 and 13 both take the current time.
	 */
	private Object[] getHeaderValues(Long headerId,RowX row) {
		Object[] header=new Object[16];
		header[0]=headerId;
		header[1]=getRowValue(row, "calorg");
		header[2]=getRowValue(row, "costaccount");
		header[3]=getRowValue(row, "periodid");
		header[4]=getRowValue(row, "material");
		header[5]=getAllocDim();
		header[6]=getAllocDimVal(row);
		header[7]="D";
		header[8]=allocParam.getAllocModel();
		header[9]=allocParam.getCarryRule();
		header[10]=RequestContext.get().getCurrUserId();
		header[11]=TimeServiceHelper.now();
		header[12]=allocParam.getAllocRecordId();
		header[13]=TimeServiceHelper.now();
		String selectDMFileds = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
		// contains is a substring test on the merged dimension list; when assist is not among the
		// dimensions, 0 is stored.
		header[14] = selectDMFileds.contains("assist") ? getRowValue(row,"assist") : 0L;
		
		String[] dims=selectDMFileds.split(",");
		List<String> dimsKeys = Arrays.asList(dims);
		// Sorting makes the hash independent of the order in which dimensions are listed;
		// Arrays.asList is backed by the array, so the sort works in place.
		Collections.sort(dimsKeys);
		StringBuilder costDomainStr=new StringBuilder();

		for(String dimsKey : dimsKeys) {
			if (!calSysDefaultDims.contains(dimsKey)) {
				continue;
			}
			// Values are appended with no separator before hashing.
			costDomainStr.append(getRowValue(row, dimsKey));
		}
		
		String keyCol= CommonUtils.getSHA256Base64Str(costDomainStr.toString());
		header[15]=keyCol;
		
		return header;
	}
	
	/**
	 * For one row, visits all thirteen difference types and returns the updated start sequence.
	 * For each type it first makes sure the fixed block for type#subelement exists, then adds the
	 * row's diffType_ amount to the entry for its outbound bill type, creating that entry on first
	 * use.
	 */
	private int getEntrys(int startSeq,Long headerId,RowX row,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,Map<String ,Integer> detailSeqMap,
			Map<String,Object[]> entrys,Map<String,Object[]> details) {
		
		for(String difftype:diffTypes.split(",")) {
			
			String rptEntryGroupKey=difftype+"#"+getRowValue(row,"subelementid");
			if(!entrySeqMap.containsKey(rptEntryGroupKey)) {
				startSeq=dealEntyFixedData(difftype, startSeq, entrySeqMap, balaAmtMap, headerId, row,entrys);
			}
			
			// A -1 marker means the block's balance was zero, so this row adds nothing for this
			// type and subelement.
			if(entrySeqMap.get(difftype+"#"+getRowValue(row,"subelementid"))==-1) {
				continue;
			}
			
			String entrykey=difftype+"#"+getRowValue(row,"outbilltypeid")+"#"+getRowValue(row,"subelementid");
			String calbilltype=getRowValue(row,"calbilltype").toString();
			//如果是入库单
			BigDecimal currDiff=(BigDecimal)getRowValue(row, "diffType_"+difftype);
			
			if(entrys.containsKey(entrykey)) {
				Object[] entry=entrys.get(entrykey);
				// Once an entry has turned OUT, later inbound rows for it are ignored; otherwise
				// inbound amounts accumulate in slot 7.
				if("IN".equals(calbilltype)) {
					if(!"OUT".equals(entry[9].toString())) {
						// 入库
						String entrydiffsStr = (String) entry[7];
						// 如果之前已经出现先出库后入库的新发差异
						if(entrydiffsStr.contains("(") || entrydiffsStr.contains(")")) {
							entrydiffsStr = entrydiffsStr.replace("(", "");
							entrydiffsStr = entrydiffsStr.replace(")", "");
						}
						
						// Example: stored "(-2.00)" is stripped to -2.00, and adding a current 5
						// gives 3.00.
						BigDecimal diff=currDiff.add(new BigDecimal(entrydiffsStr));
						entry[7]=toBigDecimalString(diff.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
						entry[9]="IN";
					}
				}else {
					// An outbound row turns an inbound entry into an outbound one and clears its
					// inbound amount, so the balance pass counts only the outbound total.
					if("IN".equals(entry[9].toString())) {
						entry[7]="0";
					}
					String entrydiffsStr = (String) entry[8];
					if(entrydiffsStr.contains("(") || entrydiffsStr.contains(")")) {
						entrydiffsStr = entrydiffsStr.replace("(", "");
						entrydiffsStr = entrydiffsStr.replace(")", "");
					}
					
					BigDecimal diff=currDiff.add(new BigDecimal(entrydiffsStr));
					entry[8]=toBigDecimalString(diff.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
					entry[9]="OUT";
				}
				// The detail is linked to the entry through the entry id generated in slot 1.
				getDetails(difftype, (Long)entry[1], detailSeqMap, row, details);
			}else {
				String typeName=getRowValue(row,"outbilltypename").toString();
				// currSeq is the last used sequence in this block; getPublicEntryData adds 1, so
				// the new entry gets currSeq+1 and the stored counter moves on by one.
				int currSeq=entrySeqMap.get(rptEntryGroupKey);
				Object[] entry=getPublicEntryData(difftype, currSeq, 1,typeName, entrySeqMap, headerId, row);
				entrySeqMap.put(rptEntryGroupKey, currSeq+1);
				//入库
				if("IN".equals(calbilltype)) {
					entry[7]=toBigDecimalString(currDiff.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
					entry[9]="IN";
				}else {
					//出库
					entry[8]=toBigDecimalString(currDiff.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
					entry[9]="OUT";
				}
				
				// 跳过0差异
				if (currDiff == null || BigDecimal.ZERO.compareTo(currDiff)==0) {
					// Zero amounts, including a missing column that getRowValue reads as zero, are
					// not stored and get no detail line.
					continue;
				}
					
				entrys.put(entrykey, entry);
				getDetails(difftype, (Long)entry[1], detailSeqMap, row, details);
			}	
		}
		
		return startSeq;
	}
	
	/**
	 * Builds the fixed summary lines of one type#subelement block. The four amount lines come
	 * first because they move the balance; if the resulting balance is zero, the block is marked
	 * -1, nothing is stored and startSeq is returned unchanged. Otherwise each line kind has a
	 * fixed offset: with startSeq 0 the lines take seqs 1 to 8, bill-type lines continue from 9,
	 * and the returned 100 makes the next block start at 101.
	 */
	private int dealEntyFixedData(String difftype,int startSeq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row,Map<String,Object[]> entrys) {
		
		int seq=startSeq;
		int addseq=1;
		
		// 期初差异
		Object[] initDiffEntry=getInitDiffData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		// 本期发生固定收入差异
		Object[] fixedInDiffEntry=getFixedInDiffData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		// 本期发生转入差异
		Object[] transInDiffEntry=getTransInDiffData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		// 本期固定转出差异
		String key=difftype+"@"+row.getString(rowMeta.getFieldIndex("subelementid"));
		// Fixed outbound is built before the balance check so its subtraction counts, although it
		// is stored after the quantity line.
		Object[] fixedOutDiffEntry=getFixedOutDiffData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		
		// Example: opening 10 and fixed outbound 10 give balance 0, so nothing for this type and
		// subelement is reported.
		BigDecimal preBala=balaAmtMap.get(key);
		if(preBala==null || preBala.compareTo(BigDecimal.ZERO)==0) {
				entrySeqMap.put(difftype+"#"+getRowValue(row,"subelementid"), -1);
				return seq;
		}
		
		// Lines returned as null, because their source value was missing or zero, are left out of
		// the map.
		if(initDiffEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#initDiffEntry", initDiffEntry);
		}
		
		if(fixedInDiffEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#fixedInDiffEntry", fixedInDiffEntry);
		}
		
		if(transInDiffEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#transInDiffEntry", transInDiffEntry);
		}
		
		// 本期收入总数量（含期初）
		Object[] inQtyEntry=getInQtyData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		if(inQtyEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#inQtyEntry", inQtyEntry);
		}
		
		if(fixedOutDiffEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#fixedOutDiffEntry", fixedOutDiffEntry);
		}
		
		
		// 本期转出总数量 含固定及分摊
		Object[] totalOutQtyEntry=getTotalOutQtyData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		if(totalOutQtyEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#totalOutQtyEntry", totalOutQtyEntry);
		}
		
		// 本期应分摊差异的转出数量
		Object[] allocOutQtyEntry=getAllocOutQtyData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		if(allocOutQtyEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#allocOutQtyEntry", allocOutQtyEntry);
		}
		
		
		// 本期转出差异率
		Object[] diffRateEntry=getDiffRateData(difftype, startSeq, addseq++,entrySeqMap,balaAmtMap, headerId,row);
		if(diffRateEntry!=null) {
			entrys.put(difftype+"#"+getRowValue(row,"subelementid")+"#diffRateEntry", diffRateEntry);
		}
		// addseq was incremented once per line, so this is the seq of the last fixed line,
		// startSeq+8.
		int currSeq=startSeq+addseq-1;
		entrySeqMap.put(difftype+"#"+getRowValue(row,"subelementid"), currSeq);
		
		return seq+100;
	}
	
	
	/**
	 * The opening difference is always kept, even when zero, and shows only in the balance column
	 * as 0+x=x; its inbound slot stays "0". Its lookup key comes from getDiffKeyNoMD5.
	 */
	private Object[] getInitDiffData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		String typeName=ResManager.loadKDString("期初差异", "DealGenDiffAllocRptFunction_0",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq,typeName, entrySeqMap, headerId, row);
		
		BigDecimal qty=rateService.getPeriodBeginDiffMap().get(getDiffKeyNoMD5(difftype,row));
		if (qty == null) {
			qty = BigDecimal.ZERO;
		}
		dealBalance(difftype,row,"+",qty,balaAmtMap,entry);
		return entry;
	}
	
	/**
	 * Returns null when the period input difference is missing or zero, so such a line neither
	 * appears nor moves the balance.
	 */
	private Object[] getFixedInDiffData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		
		String typeName=ResManager.loadKDString("本期固定收入差异", "DealGenDiffAllocRptFunction_1",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		BigDecimal qty=rateService.getPeriodInputDiffMap().get(getDiffKeyNoMD5(difftype,row));
		
		if(qty==null || BigDecimal.ZERO.compareTo(qty)==0) {
			return null;
		}
		
		entry[7]=toBigDecimalString(qty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		dealBalance(difftype,row,"+",qty,balaAmtMap,entry);
		
		return entry;
	}
	
	/**
	 * Converts transferred-in quantities into an amount: each quantity found under "IN#" plus the
	 * quantity key is multiplied by the row's own type@costDomain rate and rounded, and the
	 * products are summed. Example: quantities 10 and 5 at rate 0.2 give 2.00+1.00=3.00. A missing
	 * rate counts as zero, and a zero total yields no line.
	 */
	private Object[] getTransInDiffData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		
		String typeName=ResManager.loadKDString("本期转入差异", "DealGenDiffAllocRptFunction_2",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		Map<String, BigDecimal> transQtyMap = rateService.getTransInQtyWithDmMap().get("IN" + "#" + getQtyKey(row));
		
		BigDecimal totalTransQty=BigDecimal.ZERO;
		if (transQtyMap != null && !transQtyMap.isEmpty()) {
			for (Map.Entry<String,BigDecimal> transQtyVals : transQtyMap.entrySet()) {
				BigDecimal curQty = transQtyVals.getValue() == null ? BigDecimal.ZERO : transQtyVals.getValue();
				// 获取当前转出成本域
				String outCostDomainStr=getRowValue(row, "costDomain").toString();
				BigDecimal outRate = rateMap.get(difftype+"@"+outCostDomainStr) == null ? 
						BigDecimal.ZERO : rateMap.get(difftype+"@"+outCostDomainStr);
				totalTransQty = totalTransQty.add(curQty.multiply(outRate).setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
			}
		}
		
		if(BigDecimal.ZERO.compareTo(totalTransQty)==0) {
			return null;
		}
		
		entry[7]=toBigDecimalString(totalTransQty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		dealBalance(difftype,row,"+",totalTransQty,balaAmtMap,entry);
		
		return entry;
	}
	
	/**
	 * Shows the outbound rate for type@costDomain in slot 7 without rounding to the report
	 * precision; a missing or zero rate yields no line.
	 */
	private Object[] getDiffRateData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		String typeName=ResManager.loadKDString("本期转出差异率", "DealGenDiffAllocRptFunction_3",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		// 获取当前转出成本域
		String outCostDomainStr=getRowValue(row, "costDomain").toString();
		
		StringBuilder equationSetDimsVal = new StringBuilder();
		for (String dim : allocParam.getEquationSetDims().split(",")) {
			equationSetDimsVal.append(getRowValue(row, dim).toString()).append("@");
		}
		
		BigDecimal outDiffRate=rateMap.get(difftype+"@"+outCostDomainStr);
		if(outDiffRate==null || BigDecimal.ZERO.compareTo(outDiffRate)==0) {
			return null;
		}
		entry[7]=toBigDecimalString(outDiffRate);
		return entry;
	}
	
	
	/**
	 * Total inbound quantity for the row's quantity key; a missing value yields no line, while a
	 * zero one is still shown. Quantity lines never touch the balance.
	 */
	private Object[] getInQtyData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		String typeName=ResManager.loadKDString("本期收入总数量（含期初）", "DealGenDiffAllocRptFunction_4",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		BigDecimal qty=rateService.getPeriodIntputQtyMap().get(getQtyKey(row));
		if(qty==null) {
			return null;
		}
		
		entry[7]=toBigDecimalString(qty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		
		return entry;
	}
	

	/**
	 * Unlike the inbound amount lines, only a missing value is dropped here, so a zero fixed
	 * outbound still produces a line. The amount goes into outbound slot 8 and is subtracted from
	 * the balance.
	 */
	private Object[] getFixedOutDiffData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		
		String typeName=ResManager.loadKDString("本期固定转出差异", "DealGenDiffAllocRptFunction_5",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		BigDecimal qty=rateService.getCrossPeriodOutputDiffMap().get(getDiffKeyNoMD5(difftype,row));
		if(qty==null) {
			return null;
		}
		entry[8]=toBigDecimalString(qty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		dealBalance(difftype,row,"-",qty,balaAmtMap,entry);
		return entry;
	}
	
	/**
	 * Total outbound quantity, shown in slot 8 without affecting the balance.
	 */
	private Object[] getTotalOutQtyData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		String typeName=ResManager.loadKDString("本期转出总数量", "DealGenDiffAllocRptFunction_6",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		BigDecimal qty=rateService.getPeriodOutputQtyMap().get(getQtyKey(row));
		if(qty==null) {
			return null;
		}
		entry[8]=toBigDecimalString(qty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		return entry;
	}
	
	/**
	 * Outbound quantity still to be allocated: total outbound minus the fixed outbound quantity,
	 * with a missing fixed value counting as zero. Example: 100 out and 30 fixed give 70.00 at
	 * precision 2.
	 */
	private Object[] getAllocOutQtyData(String difftype,int startSeq,int addseq,Map<String ,Integer> entrySeqMap,Map<String,BigDecimal> balaAmtMap,
			Long headerId,RowX row) {
		String typeName=ResManager.loadKDString("本期应分摊差异的转出数量", "DealGenDiffAllocRptFunction_7",
				"fi-calx-algox", new Object[0]);
		Object[] entry=getPublicEntryData(difftype, startSeq, addseq, typeName, entrySeqMap, headerId, row);
		
		String qtyKey=getQtyKey(row);
		BigDecimal qty=rateService.getPeriodOutputQtyMap().get(qtyKey);
		if(qty==null) {
			return null;
		}
		BigDecimal fixedOutQty=rateService.getPeriodFixedOutputQtyMap().get(qtyKey);
		qty=qty.subtract(fixedOutQty==null?BigDecimal.ZERO:fixedOutQty);
		entry[8]=toBigDecimalString(qty.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		return entry;
	}
	
	
	/**
	 * Creates an entry in the column order of the entry insert: header id, new entry id, seq,
	 * difference type, line label, element, subelement, inbound text, outbound text, balance text.
	 * Slot 9 starts blank and serves as the IN/OUT marker until dealBalance or reduce puts a
	 * balance equation there.
	 */
	private Object[] getPublicEntryData(String difftype,int startSeq,int addseq,String typeName,Map<String ,Integer> entrySeqMap,
			Long headerId,RowX row) {
		
		Object[] entry=new Object[10];
		entry[0]=headerId;
		entry[1]=DBServiceHelper.genLongIds("t_cal_diffallocrptentry", 1)[0];;
		
		entry[2]=startSeq+addseq;
		entry[3]=difftype;
		entry[4]=typeName;
		entry[5]=getRowValue(row,"elementid");
		entry[6]=getRowValue(row,"subelementid");
		entry[7]="0";
		entry[8]="0";
		entry[9]=" ";
		
		return entry;
	}
	
	
	/**
	 * Adds one detail line, numbered per type#outbilltype#subelement from 1. The description shows
	 * rate*base quantity=difference, with the rate from rateMap by getDiffKey and the amount taken
	 * as read from the row's diffType_ column, not recomputed.
	 */
	private void getDetails(String difftype,Long entryId,Map<String ,Integer> detailSeqMap,RowX row,Map<String,Object[]> details) {
		
		String rptEntryGroupKey=difftype+"#"+getRowValue(row,"outbilltypeid")+"#"+getRowValue(row,"subelementid");
		
		// The bill entry id and the subelement are joined without a separator; a repeated key
		// overwrites the earlier detail.
		String detailKey=difftype+"#"+getRowValue(row,"outbillentryid")+getRowValue(row,"subelementid");
		
		Object[] detail=new Object[5];
		
		detail[0]=DBServiceHelper.genLongIds("t_cal_diffallocrptentrydt", 1)[0];
		
		detail[1]=entryId;
		
		int detailSeq=detailSeqMap.get(rptEntryGroupKey)==null?1:detailSeqMap.get(rptEntryGroupKey);
		
		// Post-increment stores the current number and saves the next one, so the first detail
		// gets 1 and the counter becomes 2.
		detail[2]=detailSeq++;
		detailSeqMap.put(rptEntryGroupKey, detailSeq);
		
		BigDecimal baseQty=(BigDecimal)getRowValue(row,"baseqty");
		
		BigDecimal rate=rateMap.get(getDiffKey(difftype,row));
		
		BigDecimal diffAmt=(BigDecimal)getRowValue(row,"diffType_"+difftype);
		
		String outStr=rate+"*"+baseQty+"="+diffAmt;
		
		String billNo=(String)getRowValue(row,"costrecordbillno");
		
		String descr=ResManager.loadKDString("单据编号：%1$s，分摊差异：%2$s", "UnDiffAllocWizardCostAdjustHelper_2",
				"fi-calx-algox", new Object[0]); 
		// The loaded pattern has two positional placeholders, filled with the bill number and the
		// rate equation.
		descr=String.format(descr, billNo,outStr);
		
		detail[3]=descr;
		detail[4]=getRowValue(row,"stdcostdiffbillno");
		
		details.put(detailKey, detail);
	}
	/**
	 * 获取差异明细key
	 */
	private String getDiffKey(String diffType,RowX row) {
		// 获取当前转出成本域
		String outCostDomainStr=getRowValue(row, "costDomain").toString();	
		// Same type@costDomain format as the keys read from rateMap elsewhere.
		String diffKey=diffType+"@"+outCostDomainStr;
		return diffKey;
	}
	/**
	 * 获取差异明细key
	 */
	private String getDiffKeyNoMD5(String diffType,RowX row) {
		
		// Joins the alloc dimension values and then the equation dimension values, each followed
		// by @, and then element and subelement. Example: type G, alloc values 1001 and L1,
		// equation value 5, element 7 and subelement 8 give G@1001@L1@5@7@8. The string must match
		// the keys of the rateService difference maps.
		StringBuilder costDomainStr=new StringBuilder();
		for (String feild : allocParam.getAllocDims().split(",")) {		
			costDomainStr.append(getRowValue(row,feild)).append("@");
		}
		
		StringBuilder equationSetDimsVal = new StringBuilder();
		for (String dim : allocParam.getEquationSetDims().split(",")) {
			equationSetDimsVal.append(getRowValue(row, dim).toString()).append("@");
		}
		
		String diffKey=diffType+"@"+costDomainStr+equationSetDimsVal+getRowValue(row,"elementid")+"@"+getRowValue(row,"subelementid");

		return diffKey;
	}
	
	/**
	 * 获取数量key
	 */
	private String getQtyKey(RowX row) {
		
		// Uses the same dimension values as getDiffKeyNoMD5 but without type and elements, for
		// example 1001@L1@5.
		StringBuilder equationSetDimsVal = new StringBuilder();
		for (String feild : allocParam.getAllocDims().split(",")) {			
			equationSetDimsVal.append(getRowValue(row,feild)).append("@");
		}
		for (String dim : allocParam.getEquationSetDims().split(",")) {
			equationSetDimsVal.append(getRowValue(row, dim).toString()).append("@");
		}
		// substring drops only the final @.
		return equationSetDimsVal.substring(0, equationSetDimsVal.length()-1);
	}
	
	/**
	 * Inserts the header once, then entries and details in batches of the configured size. Each
	 * batch runs in a new transaction of its own through TX.requiresNew, separate from the header
	 * insert. Lists.partition rejects a batch size below 1.
	 */
	private void saveToDB(Object[] header, Map<String,Object[]> entrys, Map<String,Object[]> details) {
		// A group whose blocks were all dropped for zero balance writes no header either.
		if (header==null || entrys==null || entrys.isEmpty())
			return;
		
		int batch_size = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
		StringBuilder headInsertSql = new StringBuilder();
		headInsertSql.append("insert into t_cal_diffallocrpt(");
		headInsertSql.append("FID,FCALORGID,FCOSTACCOUNTID,FPERIODID,FMATERIALID,");
		headInsertSql.append("FDIFFALLOCCOLS,FDIFFALLOCCOLSVAL,FACCOUNTTYPE,FALLOCMODEL,");
		headInsertSql.append("FCARRYRULE,FCREATORID,FALLOCTIME,fallocrecordid,fcreatetime,fassist,fdimskeycol)");
		headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		
		StringBuilder entryInsertSql = new StringBuilder();
		entryInsertSql.append("insert into t_cal_diffallocrptentry(");
		entryInsertSql.append("FID,FENTRYID,FSEQ,FCREATETYPE,FBILLTYPESTR,");
		entryInsertSql.append("FELEMENTID,FSUBELEMENTID,FINSTR,FOUTSTR,FBALANCESTR)");
		entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?)");
		
		StringBuilder detailInsertSql = new StringBuilder();
		detailInsertSql.append("insert into t_cal_diffallocrptentrydt(");
		detailInsertSql.append("fdetailid,fentryid,fseq,fdtoutstr,fcostadjbillno)");
		detailInsertSql.append("values(?,?,?,?,?)");
		
		DBRoute route = new DBRoute("cal");
		
		List<Object[]> params = new ArrayList<>(16);
		// The header insert goes through executeBatch with a one-row list.
		params.add(header);
		
		DB.executeBatch(route, headInsertSql.toString(), params);
		
		// 分录、明细分批写入，每批独立事务
		Lists.partition(Lists.newArrayList(entrys.values()), batch_size).forEach((list) -> {
			try (TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(route, entryInsertSql.toString(), list);
			}
		});
		Lists.partition(Lists.newArrayList(details.values()), batch_size).forEach((list) -> {
			try (TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(route, detailInsertSql.toString(), list);
			}
		});
	}
	
	/**
	 * Applies one amount to the running balance of type@subelement and writes the equation into
	 * slot 9. A null amount is ignored, and any direction other than "+" subtracts.
	 */
	private void dealBalance(String difftype,RowX row,String direction,BigDecimal effectValue,Map<String,BigDecimal> balaAmtMap,Object[] entry) {
		if(effectValue==null) {
			return;
		}
		// The final pass in reduce rebuilds this key from the entry's subelement value with
		// toString, so both forms must give the same text for the balance to carry over.
		String key=difftype+"@"+row.getString(rowMeta.getFieldIndex("subelementid"));
		BigDecimal preBala=balaAmtMap.get(key);
		if(preBala==null) {
			preBala=BigDecimal.ZERO;
		}
		BigDecimal currBala;
		if("+".equals(direction)) {
			currBala=effectValue.add(preBala);
			entry[9]=toBigDecimalString(preBala.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
					"+"+toBigDecimalString(effectValue.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
					"="+toBigDecimalString(currBala.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		}else {
			currBala=preBala.subtract(effectValue);
			entry[9]=toBigDecimalString(preBala.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
					"-"+toBigDecimalString(effectValue.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP))+
					"="+toBigDecimalString(currBala.setScale(allocParam.getPrecision(), RoundingMode.HALF_UP));
		}
		balaAmtMap.put(key, currBala);		
	}
	
	/**
	 * Plain notation without exponent, with negatives wrapped in parentheses: -3.50 becomes
	 * "(-3.50)". Callers strip the parentheses before parsing back.
	 */
	protected String toBigDecimalString(BigDecimal bigdecimal) {
		String bgStr = bigdecimal.toPlainString();
		if(bigdecimal.signum() < 0){
			bgStr = "(" + bgStr + ")";
		}
		return bgStr;
	}
	
	// 拼接分摊维度值，以_分隔
	private String getAllocDimVal(RowX row) {

		// Joins name-column values of the merged dimensions with underscores, skipping hidden
		// dimensions, blank values and fields listed in the setnull array of the row's
		// noupdatecalfields JSON. Example: lot name L1 and project name P9 give L1_P9; with
		// nothing left, a single space is returned.
		StringBuilder dimVals = new StringBuilder();

		String[] allocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),allocParam.getEquationSetDims()).split(",");
		// 检查是否需要置空
		String noUpdateCalFields = row.getString(rowMeta.getFieldIndex("noupdatecalfields"));
		JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
		JSONArray noupdateFields = null;
		if (jsonObject != null) {
			noupdateFields = jsonObject.getJSONArray("setnull");
		}
		
		for (String field : allocDims) {
			if(!noDisPlayDims.contains(field)) {
				Object currVal = getRowValue(row, field+"name");
				if(noupdateFields != null && noupdateFields.contains(field) && (currVal != null &&!currVal.toString().trim().isEmpty())) {
					currVal = null;
				}
				if (currVal== null|| currVal.toString().trim().isEmpty()) {
					continue;
				}
				dimVals.append(currVal);
				dimVals.append("_");
			}
		}
		// Removes the trailing underscore.
		if (dimVals.length() > 1) {
			return dimVals.substring(0, dimVals.length() - 1);
		}
		
		return " ";
	}

	// 获取 申报维度 拼格式  批号+货主 || Y+L(成本域)
	private String getAllocDim() {
		// Display names of the non-hidden merged dimensions from the cal_bal entity, joined with
		// +, or a single space when there are none; each such dimension must be a property of that
		// entity.
		String allocDimsStr = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),allocParam.getEquationSetDims());

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_bal");
		StringBuilder allocDims = new StringBuilder();
		for (String allocDim : allocDimsStr.split(",")) {
			if(!noDisPlayDims.contains(allocDim)) {
				DynamicProperty property = entityType.getProperty(allocDim);
				allocDims.append(property.getDisplayName()).append("+");
			}
		}
		return allocDims.length()==0 ? " " :allocDims.substring(0, allocDims.length() - 1);
	}
	
	/**
	 * Reads a column by its plain name, without the group prefix.
	 */
	protected Object getRowValue(RowX row, String field) {
		return getRowValue(Boolean.FALSE, row, field);
	}

	/**
	 * With isGroup the column name gets a g prefix. Nulls become a default for the column type: 0
	 * for numbers, a single space for strings and false for booleans, so callers can cast and
	 * compare without null checks; other types can still return null.
	 */
	protected Object getRowValue(Boolean isGroup, RowX row, String field) {
		String fieldAlias = isGroup.booleanValue() ? "g" + field : field;
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		if ((value == null) && (rowMeta.getDataType(index).equals(DataType.BigDecimalType))) {
			value = BigDecimal.ZERO;
		}
		if ((value == null) && (rowMeta.getDataType(index).equals(DataType.StringType))) {
			value = " ";
		}
		if ((value == null) && (rowMeta.getDataType(index).equals(DataType.LongType))) {
			value = 0L;
		}
		if ((value == null) && (rowMeta.getDataType(index).equals(DataType.IntegerType))) {
			value = 0;
		}
		if ((value == null) && (rowMeta.getDataType(index).equals(DataType.BooleanType))) {
			value = Boolean.FALSE;
		}

		return value;
	}

}
