/*
 * Moves the rounding leftover of a group onto its first completed row. Rows not marked iscompleted
 * pass through unchanged at once. The first completed row's flag-FALSE diffType amounts are taken
 * as source totals, and the flag-TRUE amounts of every completed row are summed. The source minus
 * that sum is then added to the first completed row's "g"+"diffType_"+lowercase field, and that
 * row is emitted last.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * @Description: 将组尾差相加
 */

public class DealGroupTailDiffFunction  extends DealBaseFunction {
    private static final long serialVersionUID = 5212064136370648965L;

    public DealGroupTailDiffFunction(RowMeta rowMeta) {
        super(rowMeta,null,null);
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowIterable, Collector collector) {
        Iterator<RowX> it =  rowIterable.iterator();
        //此处需要计算的字段有g,h,k,p,q,r,m,s,t,c,x,w,y
        Map<String, BigDecimal> srcAmts = new HashMap(10);
        Map<String, BigDecimal> targTotalAmts = new HashMap(10);
        //是否已取到第一条完工数据
        Boolean isFirstRow = Boolean.FALSE;
        RowX firstRow = null;
        while(it.hasNext()){
            RowX row = it.next();
            Boolean isCompleted = (Boolean)this.getRowValue(Boolean.FALSE,row,"iscompleted");
            //未完工单据直接放行
            if(!isCompleted){
                collector.collect(row);
                continue;
            }
            // The first completed row seeds both maps and is held back, so it can be adjusted
            // after every row has been seen.
            if(!isFirstRow){
                for(String difftype : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
                    srcAmts.put(difftype,(BigDecimal)getRowValue(Boolean.FALSE,row,"diffType_"+difftype));
                    targTotalAmts.put(difftype,(BigDecimal)getRowValue(Boolean.TRUE,row,"diffType_"+difftype));
                }
                firstRow = row;
                isFirstRow = Boolean.TRUE;
                continue;
            }
            // Later completed rows only add their flag-TRUE amounts to the running target total
            // and are emitted unchanged.
            for(String difftype : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")){
                BigDecimal currDiff = targTotalAmts.get(difftype);
                targTotalAmts.put(difftype,currDiff.add((BigDecimal)getRowValue(Boolean.TRUE,row,"diffType_"+difftype)));
            }
            collector.collect(row);
        }
        //将差额叠加到组内第一条完工数据
        if(null != firstRow) {
            // Example: a source of 100.00 and three completed rows at 33.33 give a target of
            // 99.99, so 0.01 is added and the first row's 33.33 becomes 33.34. A zero diff leaves
            // the field untouched.
            for (String difftype : "G,H,K,P,Q,R,M,S,T,C,X,W,Y".split(",")) {
                BigDecimal srcAmt = srcAmts.get(difftype);
                BigDecimal targAmt = targTotalAmts.get(difftype);
                BigDecimal diff = srcAmt.subtract(targAmt);
                if (BigDecimal.ZERO.compareTo(diff) != 0) {
                    BigDecimal currDiff = (BigDecimal) getRowValue(Boolean.TRUE, firstRow, "diffType_" + difftype);
                    firstRow.set(rowMeta.getFieldIndex("g" + "diffType_" + difftype.toLowerCase()), currDiff.add(diff));
                }
            }
            collector.collect(firstRow);
        }
    }
}
