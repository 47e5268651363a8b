/*
 * Recomputes the cost fields of each row in a grouped set of cost-matrix rows and emits the
 * results. For each row that is not a fixed fee and not excluded by MatrixDesignCostHelper, reduce
 * prices the quantity at calprice, or takes the inter-period cost for fixed rows. It falls back to
 * the bill's original cost when the parameters or the helper call for it, then writes the total
 * and unit cost into the general and per-element fields. Rows of accounts calculated by element
 * are emitted one by one; for other accounts costs are summed per entry and sub-element and
 * carried out on a single chosen row. setSkipGroupBill must be called before reduce to take
 * effect.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

public class DealUpdateBillFunctoin extends GroupReduceFunction {

    private static final long serialVersionUID = -6969203160968958349L;

    private final CommonInfo commonInfo;

    /**
     * Schema of both the input and output rows; every field position is looked up in it, and
     * reduce changes the input rows in place before collecting them.
     */
    private RowMeta rowMeta;
    
    /**
     * When true, reduce stops reading the group at the first row with a non-null source domain id,
     * so that row and all rows after it are dropped.
     */
    private boolean skipGroupBill = false;

    public DealUpdateBillFunctoin(CommonInfo commonInfo, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();
        // interperiodcost is optional in the schema; the index stays -1 when it is absent, which
        // turns off the inter-period override below.
        Field field = rowMeta.getField("interperiodcost", false);
        int interPeriodCost = -1;
        if (field != null) {
            interPeriodCost = rowMeta.getFieldIndex("interperiodcost");
        }
        int costaccountindex = rowMeta.getFieldIndex("costaccount");
        int subelementIndex = rowMeta.getFieldIndex("subelementid");
        rowMeta.getFieldIndex("type");
        // Row that will carry the summed cost for accounts not calculated by element: the first
        // row with the marked sub-element id, replaced by any later one whose group type is "1".
        RowX curRowx = null;
        BigDecimal befSubEleCost = BigDecimal.ZERO;
        BigDecimal befUnitSubEleCost = BigDecimal.ZERO;
        // Keys of entry id and sub-element id already summed, so a repeated pair adds its cost
        // only once.
        Set<String> srcEntryIdEles = new HashSet<>(16);
        rowMeta.getFieldIndex("periodid");
        
        while (it.hasNext()) {
            RowX row = it.next();
            if(this.skipGroupBill && row.getString(rowMeta.getFieldIndex("srcdomainid"))!=null)
            	break;

    		  // 固定费用行不参与计算
            Boolean isSkip = row.getBoolean(rowMeta.getFieldIndex("isfixedfee"));
            if(isSkip!=null&&isSkip)
            	continue;
    		  // 不计算的分录跳过
            MatrixDesignCostHelper matrixDesignCostHelper = new MatrixDesignCostHelper();
            boolean notCalEntryId = matrixDesignCostHelper.isNotCalEntryId(rowMeta, row , commonInfo);
            if(notCalEntryId)
            	continue;
            
            Long costaccountid = row.getLong(costaccountindex);
            BigDecimal unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("calprice"));
            unitactualcost = unitactualcost == null ? BigDecimal.ZERO : unitactualcost;
            BigDecimal baseqty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));
            int amtp = row.getInteger(rowMeta.getFieldIndex("amtprecision"));
            String elementtype = row.getString(rowMeta.getFieldIndex("elementtype"));
            // Example: calprice 2.345, baseqty 3 and amtprecision 2 give 7.035, rounded half up to
            // 7.04.
            BigDecimal actualCost = unitactualcost.multiply(baseqty).setScale(amtp, RoundingMode.HALF_UP);
            Boolean isFixed = row.getBoolean(rowMeta.getFieldIndex("isfixed"));
            // Fixed rows with a non-zero inter-period cost use it as the total and derive the unit
            // cost from it, e.g. 10 over baseqty 3 gives 3.3333333333 at scale 10.
            if (isFixed != null && isFixed && interPeriodCost >= 0){
                BigDecimal interPeriodcostValue = row.getBigDecimal(interPeriodCost);
                 if(interPeriodcostValue != null && interPeriodcostValue.compareTo(BigDecimal.ZERO) != 0){
                     unitactualcost = interPeriodcostValue.divide(baseqty,10,RoundingMode.HALF_UP);
                     actualCost = interPeriodcostValue;
                 }
            }

            // These two parameters decide whether a computed unit cost of zero, or below zero, may
            // replace the bill's cost; when not allowed, the original bill cost is kept instead.
            Boolean hasZeroCost = (Boolean)commonInfo.getParamCache().getParamValue("matrix_cover_zero");
            Boolean hasNegativeCost = (Boolean)commonInfo.getParamCache().getParamValue("matrix_cover_neg");
            Long calaAcctId = row.getLong(rowMeta.getFieldIndex("costaccount"));
            boolean byElement = commonInfo.getParamCache().isCalByElement(calaAcctId);
            boolean saveBillCost = new MatrixDesignCostHelper().isSaveBillCost(row, rowMeta);
			// The original cost is also kept whenever the helper reports that the bill's own cost
			// must be saved, whatever the computed price.
			if ((BigDecimal.ZERO.compareTo(unitactualcost) == 0 && !hasZeroCost)
					|| (BigDecimal.ZERO.compareTo(unitactualcost) > 0 && !hasNegativeCost)
					|| saveBillCost) {
                // Marks the row so the kept price can be told apart from a calculated one.
                String costpricesourcetype = "saveps";
                row.set(rowMeta.getFieldIndex("costpricesourcetype"), costpricesourcetype);
                // By element, the original values come from the general cost and
                // sub_unitactualcost fields; otherwise from the element pair chosen by the
                // sub-element's type in the common element map.
                if(byElement) {
                	   // 保留单据原成本
                    BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("cost"));
                    actualCost = oriBillCost;
                    BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("sub_unitactualcost"));
                    // A stored unit cost of zero with a non-zero quantity is rederived, e.g. cost
                    // 9 over baseqty 4 gives 2.2500000000; otherwise the stored unit cost is used.
                    unitactualcost = BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                }else {
                    Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
                    Long subElementId = row.getLong(subelementIndex);
                    // Type codes 001 to 005 select the material, fee, manufacture, resource and
                    // process pairs; any other type keeps the values computed above.
                    String type = elementMap.get(subElementId).getType();
                    if ("001".equals(type)) {
                        BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
                        actualCost = oriBillCost;
                        BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("unitmaterialcost"));
                        unitactualcost =  BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                    } else if ("002".equals(type)) {
                        BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("fee"));
                        actualCost = oriBillCost;
                        BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("unitfee"));
                        unitactualcost =  BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                    } else if ("003".equals(type)) {
                        BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
                        actualCost = oriBillCost;
                        BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("unitmanufacturecost"));
                        unitactualcost =  BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                    } else if ("004".equals(type)) {
                        BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("resource"));
                        actualCost = oriBillCost;
                        BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("unitresource"));
                        unitactualcost =  BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                    } else if ("005".equals(type)) {
                        BigDecimal oriBillCost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));
                        actualCost = oriBillCost;
                        BigDecimal oriBillUnitCost = row.getBigDecimal(rowMeta.getFieldIndex("unitprocesscost"));
                        unitactualcost =  BigDecimal.ZERO.compareTo(oriBillUnitCost)==0 && BigDecimal.ZERO.compareTo(baseqty)!=0 ? actualCost.divide(baseqty,10,RoundingMode.HALF_UP) : oriBillUnitCost;
                    }
                }            	
            }
            // The general and the sub-element cost pairs receive the same values.
            row.set(rowMeta.getFieldIndex("unitactualcost"), unitactualcost);
            row.set(rowMeta.getFieldIndex("actualcost"), actualCost);
            row.set(rowMeta.getFieldIndex("sub_unitactualcost"), unitactualcost);
            row.set(rowMeta.getFieldIndex("cost"), actualCost);
            if(byElement) {// 按要素核算时清空子项成本，以计算后为准
                row.set(rowMeta.getFieldIndex("unitmaterialcost"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("materialcost"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("unitfee"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("fee"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("unitmanufacturecost"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("manufacturecost"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("unitresource"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("resource"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("unitprocesscost"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex("processcost"), BigDecimal.ZERO);
            }
            // The row's own elementtype, not the sub-element type used above, picks which pair is
            // refilled; after the clearing above the other four pairs stay zero.
            if ("001".equals(elementtype)) {
                row.set(rowMeta.getFieldIndex("unitmaterialcost"), unitactualcost);
                row.set(rowMeta.getFieldIndex("materialcost"), actualCost);
            } else if ("002".equals(elementtype)) {
                row.set(rowMeta.getFieldIndex("unitfee"), unitactualcost);
                row.set(rowMeta.getFieldIndex("fee"), actualCost);
            } else if ("003".equals(elementtype)) {
                row.set(rowMeta.getFieldIndex("unitmanufacturecost"), unitactualcost);
                row.set(rowMeta.getFieldIndex("manufacturecost"), actualCost);
            } else if ("004".equals(elementtype)) {
                row.set(rowMeta.getFieldIndex("unitresource"), unitactualcost);
                row.set(rowMeta.getFieldIndex("resource"), actualCost);
            } else if ("005".equals(elementtype)) {
                row.set(rowMeta.getFieldIndex("unitprocesscost"), unitactualcost);
                row.set(rowMeta.getFieldIndex("processcost"), actualCost);
            }
            Long subElementId = row.getLong(subelementIndex);
            // Same test as byElement, since both ids are read from the costaccount field; rows of
            // accounts calculated by element skip the summing and are emitted individually.
            if(!commonInfo.getParamCache().isCalByElement(costaccountid)) {
                if(subElementId.equals(773175233367685120L)){
                    String grouptype = row.getString(rowMeta.getFieldIndex("type"));
                    boolean isGoupTgtBill = "1".equals(grouptype);
                    // A later row of group type "1" replaces an earlier choice, so the last such
                    // row wins; other rows only fill an empty slot.
                    if(curRowx == null || isGoupTgtBill)
                        curRowx = row;
                }

                // 按分录id和子元素id去重后累计子项成本
                String entryEleStr = row.getLong(rowMeta.getFieldIndex("entryid")) + "" +
                        row.getLong(rowMeta.getFieldIndex("subelementid"));
                // Set.add returns false for a key already seen, marking a duplicate entry and
                // sub-element pair.
                boolean isDul = !srcEntryIdEles.add(entryEleStr);

                if (!isDul) {
                    befSubEleCost = befSubEleCost.add(actualCost);
                    befUnitSubEleCost = befUnitSubEleCost.add(unitactualcost);
                }
                // Rows of these accounts are not emitted here; only curRowx is, after the loop.
                continue;
            }
            collector.collect(row);
        }
        // If no row carried the marked sub-element id, the sums are discarded and nothing is
        // emitted for these accounts.
        if(curRowx != null){
            // The chosen row's own costs are overwritten by the sums, e.g. distinct entries
            // costing 7.04 and 3.00 with unit costs 2.35 and 1.00 give cost 10.04 and unit cost
            // 3.35.
            curRowx.set(rowMeta.getFieldIndex("sub_unitactualcost"),befUnitSubEleCost);
            curRowx.set(rowMeta.getFieldIndex("unitactualcost"),befUnitSubEleCost);
            curRowx.set(rowMeta.getFieldIndex("cost"),befSubEleCost);
            curRowx.set(rowMeta.getFieldIndex("actualcost"),befSubEleCost);
            collector.collect(curRowx);
        }
    }

	/**
	 * Must be set before the function runs for the early stop in reduce to apply.
	 */
	public void setSkipGroupBill(boolean skipGroupBill) {
		this.skipGroupBill = skipGroupBill;
	}
    
}
