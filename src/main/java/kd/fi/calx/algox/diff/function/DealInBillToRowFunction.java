/*
 * Expands each input row into rows shaped by resultRowMeta: one built from its plain fields and,
 * when bizgrouprecordid is not "0", a second built from its "g"-prefixed fields. In both rows,
 * allocation dimensions listed under setnull in their noupdatecalfields JSON are replaced by
 * getDefaultVal. With isWriterpt the full rows are emitted. Otherwise each row is cut down to its
 * bill id strings and material, and rows whose adjsutbillid is a single space are dropped.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;

public class DealInBillToRowFunction extends DealBaseFunction {

	private static final long serialVersionUID = -8217462217838712816L;

	public DealInBillToRowFunction(RowMeta rowMeta, DiffAllocParamter allocParam,Map<String, BigDecimal> rateMap,RowMeta resultRowMeta) {
        super(rowMeta,allocParam,rateMap,resultRowMeta);

    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout depends on isWriterpt: either the full result layout, or three columns
        // holding the two bill id strings and the material id.
        RowMeta tarRowMeta;
        if(allocParam.isWriterpt()){
            tarRowMeta = this.resultRowMeta;
        }else{
            Field[] resultFields = new Field[3];
            resultFields[0] = new Field("stdcostdiffbillids" , DataType.StringType);
            resultFields[1] = new Field("costadjustbillids" , DataType.StringType);
            resultFields[2] = new Field("materialid",DataType.LongType);
            tarRowMeta = new RowMeta(resultFields);
        }
        return tarRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowIterable, Collector collector) {
        Iterator<RowX> it =  rowIterable.iterator();
        while(it.hasNext()){
            RowX row = it.next();
            //处理源数据
            RowX srcRow = getRowX(row,Boolean.FALSE);
            dealNoUpdateFields(srcRow);
            if(allocParam.isWriterpt()){
                collector.collect(srcRow);
            }else{
                String adjustBillIds = (String) getRowValue(srcRow, "adjsutbillid");
                String stdcostdiffBillIds = (String) this.getRowValue(srcRow,"stdcostdiffbillid");
                // A single-space adjsutbillid marks a row without a cost adjustment bill; such
                // rows give no output in this mode.
                if(!" ".equals(adjustBillIds)){
                    Long materialId = (Long) this.getRowValue(srcRow,"material");
                    collector.collect(new RowX(new Object[]{stdcostdiffBillIds,adjustBillIds,materialId}));
                }
            }

            //处理对应组行，可能不存在对应组信息
            if(!"0".equals((String) this.getRowValue(Boolean.FALSE, row, "bizgrouprecordid"))){
                // The group row uses the same result layout but is read from the "g"-prefixed
                // columns of the same input row.
                RowX tarRow = getRowX(row,Boolean.TRUE);
                dealNoUpdateFields(tarRow);
                if(allocParam.isWriterpt()){
                    collector.collect(tarRow);
                }else{
                    String adjustBillIds = (String) getRowValue(tarRow, "adjsutbillid");
                    String stdcostdiffBillIds = (String) this.getRowValue(tarRow,"stdcostdiffbillid");
                    if(!" ".equals(adjustBillIds)){
                        Long materialId = (Long) this.getRowValue(tarRow,"material");
                        collector.collect(new RowX(new Object[]{stdcostdiffBillIds,adjustBillIds,materialId}));
                    }
                }
            }
        }

    }

    /**
     * Copies values by name from the input layout into the result layout, in result field order.
     * For a group row, every name except bizgrouprecordid gets a "g" prefix, so material is read
     * from gmaterial.
     */
    private RowX getRowX(RowX row, Boolean isGroup){
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        int index = 0;
        for(String fieldName : resultRowMeta.getFieldNames()){
            if((isGroup && !"bizgrouprecordid".equals(fieldName))){
                fieldName = "g" + fieldName;
            }
            values[index++] =  row.get(rowMeta.getFieldIndex(fieldName));
        }
        //按结果行结构创建新行
        return new RowX(values);
    }

    /**
     * Only fields in the merged allocation and equation-set dimensions are checked. When the
     * parsed JSON is null or has no setnull array, the row is left as it is.
     */
    private void dealNoUpdateFields(RowX row) {
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(allocParam.getAllocDims(),allocParam.getEquationSetDims());
        StringBuilder noupdatefield = new StringBuilder();
        String noUpdateCalFields = row.getString(resultRowMeta.getFieldIndex("noupdatecalfields"));
        JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
        JSONArray noupdateFields = null ;
        if(jsonObject != null){
            noupdateFields = jsonObject.getJSONArray("setnull");
        }
        for(String field : diffallocDims.split(",")){
            if(noupdateFields != null
                    && noupdateFields.contains(field)){
                row.set(resultRowMeta.getFieldIndex(field),getDefaultVal(row, field));
            }
        }
    }
}
