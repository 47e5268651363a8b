/*
 * Recomputes costDomain for rows that carry a specific adjustment cost, and projects every row
 * onto resultRowMeta. Rows whose in_1costrecordentryid is 0 pass through unchanged. For the other
 * rows, getDomainStr hashes the out-prefixed allocation dimensions together with elementid and
 * subelementid, and the result is written into costDomain before the copy. The overridden copyRowX
 * reads the input row at resultRowMeta positions, so resultRowMeta's fields must sit at the same
 * positions in the incoming rows.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 调整指定了调整成本的调整行，计算成本域
 *
 */
public class DealCostDomainByOthBillFunction extends DealBaseFunction {

    public DealCostDomainByOthBillFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateMap,RowMeta resultRowMeta) {
        super(rowMeta, allocParam, rateMap, resultRowMeta);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();

        while (it.hasNext()) {
            RowX row = it.next();
            // 选单调整行
            if (((Long) getRowValue(row, "in_1costrecordentryid")).longValue() == 0) {
                collector.collect(copyRowX(row));
                continue;
            }
            
            // Written at resultRowMeta's index into a row in the input layout, which relies on the
            // same alignment as copyRowX.
            row.set(resultRowMeta.getFieldIndex("costDomain"),getDomainStr(row, ""));
            
            collector.collect(copyRowX(row));
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
    
    @Override
    protected RowX copyRowX(RowX row) {
        Object[] rowValues = new Object[resultRowMeta.getFieldCount()];
        int index = 0;
        for (String field : resultRowMeta.getFieldNames()) {
            rowValues[index++] = row.get(resultRowMeta.getFieldIndex(field));
        }
        return new RowX(rowValues);
    }
    
    private String getDomainStr(RowX row, String preStr) {
        // The merged list is split on ",". Each dimension is read from its out-prefixed column,
        // while preStr applies only to the element columns.
        final String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(), allocParam.getEquationSetDims());
        
        StringBuilder costDomainStr = new StringBuilder();
        for (String field : diffallocDims.split(",")) {
        	final String newField = "out" + field;

            costDomainStr.append(getRowValue(row, newField)).append("@");
        }
        costDomainStr.append(getRowValue(row, preStr + "elementid")).append("@");
        costDomainStr.append(getRowValue(row, preStr + "subelementid"));

        // Example: dimensions material,lot give the key outmaterial@outlot@elementid@subelementid
        // filled with the row's values, with nulls filled by getRowValue. The key is then hashed
        // to SHA-256 Base64.
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }
    

}
