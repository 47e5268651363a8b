/*
 * Maps each input row to at most one output row. The output keeps the source columns and adds ten
 * computed ones: divide basis, calculation range, calculation dimension, account type, empty-range
 * flag and a hashed cost domain id. flatMap looks up the row's CostAccount by its costaccount
 * column and picks the first matching non-empty range. If none matches it falls back to the empty
 * range, and it emits nothing when that is absent. collectNewRow fills the extra columns at the
 * offsets createResultMeta declares, and getCostDomainID joins the key values that
 * getCostDomainDimsionKey hashes with SHA-256 into Base64.
 */
package kd.fi.calx.algox.function;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

public class MatchCalRangeFunction extends FlatMapFunction {
    private static final long serialVersionUID = -6012286028519875632L;
    private static Log log = LogFactory.getLog(InAccountTypeFunction.class);
    private RowMeta rowMeta;
    private RowMeta resultRowMeta;
    /**
     * 成本核算汇总id，实体
     */
    private Map<Long, CostAccount> costAccountMap;
    /**
     * 计算计算域id连接符。
     */
    private static final char CONNECTOR = '_';
    /**
     * 核算域结构
     */
    private List<String> costDomainList = Arrays.asList("calDimensionValue", "calrange", "costaccount",
            "divideBasisValue", "material");

    /**
     * rowMeta must describe the incoming rows, since every value is read by its index there; the
     * result meta is built once here.
     */
    public MatchCalRangeFunction (RowMeta rowMeta, Map<Long, CostAccount> costAccountMap) {
        this.rowMeta = rowMeta;
        resultRowMeta = createResultMeta(rowMeta);
        this.costAccountMap = costAccountMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        try {
            Long costaccountid = (Long)getRowValue(row, "costaccount", false);
            Long calrangeid = (Long)getRowValue(row, "calrangeid", false);
            String rowtype = (String)getRowValue(row, "rowtype", false);
            CostAccount costAccount = costAccountMap.get(costaccountid);
            for(CalRange calRange:costAccount.getNotEmptyCalRange()){
                // Row types 3 and 4 are matched by their own calrangeid rather than by the range's
                // conditions. In both branches the first matching range in getNotEmptyCalRange
                // order wins and ends the loop.
                if("3".equals(rowtype)||"4".equals(rowtype)){
                    if(calRange.getRangeId().equals(calrangeid)){
                        collectNewRow(row, costAccount,calRange, collector,false);
                        return;
                    }
                } else {
                    CalRange.CalRangeEntry rangeEntry = calRange.getValidCalRangeEntry(row, rowMeta);
                    if(rangeEntry != null){
                        collectNewRow(row, costAccount, calRange, collector,false);
                        return;
                    }
                }
            }
            // 匹配缺省核算范围数据(空核算范围 或者其他核算范围不满足)
            CalRange emptyRange=costAccount.getEmptyCalRange(); // 空核算范围
            // With no matching range and no empty range on the cost account, the row is dropped.
            if(emptyRange==null) {
                return;
            }
            collectNewRow(row, costAccount,emptyRange,collector,true);
        }catch (Exception e){
            log.error("MatchCalRangeFunction出现异常",e);
            throw e;
        }

    }

    /**
     * The ten extra fields follow the source fields in a fixed order that collectNewRow writes by
     * offset. With 30 source fields, divideBasis sits at 30 and costdomainid at 39.
     */
    private RowMeta createResultMeta(RowMeta rowMeta) {
        Field[] sourceFields = rowMeta.getFields();
        int sourceArrLength = sourceFields.length;
        Field divideBasis = new Field("divideBasis",DataType.LongType);
        Field divideBasisStr = new Field("divideBasisStr",DataType.StringType);
        Field divideBasisValue = new Field("divideBasisValue", DataType.StringType);
        Field calRange = new Field("calRange",DataType.LongType);
        Field calDimension = new Field("calDimension",DataType.LongType);
        Field calDimensionStr = new Field("calDimensionStr",DataType.StringType);
        Field calDimensionValue = new Field("calDimensionValue", DataType.StringType);
        Field accountType = new Field("accountType",DataType.StringType);
        Field isEmptyRange = new Field("isEmptyRange",DataType.BooleanType);
        Field costdomianid =new Field("costdomainid",DataType.StringType);
        Field[] resultFields  =new Field[sourceArrLength + 10];
        System.arraycopy(sourceFields, 0, resultFields, 0, sourceArrLength);
        resultFields[sourceArrLength] = divideBasis;
        resultFields[sourceArrLength + 1] = divideBasisStr;
        resultFields[sourceArrLength + 2] = divideBasisValue;
        resultFields[sourceArrLength + 3] = calRange;
        resultFields[sourceArrLength + 4] = calDimension;
        resultFields[sourceArrLength + 5] = calDimensionStr;
        resultFields[sourceArrLength + 6] = calDimensionValue;
        resultFields[sourceArrLength + 7] = accountType;
        resultFields[sourceArrLength + 8] = isEmptyRange;
        resultFields[sourceArrLength + 9] = costdomianid;
        return new RowMeta(resultFields);
    }

    private void collectNewRow(RowX row, CostAccount costAccount, CalRange range, Collector collector,boolean isEmptyRange) {
        Long materialId = (Long) getRowValue(row, "material",false);
        int sourceCount = rowMeta.getFieldCount();
        RowX resultRow = new RowX(resultRowMeta.getFieldCount());
        for(int i = 0; i < sourceCount; i++){
            resultRow.set(i,row.get(i));
        }
        resultRow.set(sourceCount, costAccount.getDivideBasisID());
        //分摊基准字段名
        StringBuilder sb = new StringBuilder();
        //分摊基准值
        StringBuilder valueSb = new StringBuilder();
        // Divide basis names are joined with commas and their values with the connector, empty
        // values becoming "#". For example, basis fields material and lot with lot empty give
        // "material,lot" and "1001_#_".
        for (String basis : costAccount.getDivideBasis()){
            valueSb.append(getRowValue(row, basis,true)).append(CONNECTOR);
            sb.append(basis).append(',');
        }
        if (sb.length() != 0 && sb.toString().endsWith(",")){
            sb.deleteCharAt(sb.length() - 1);
        }
        resultRow.set(sourceCount + 1, sb.toString());
        //如果不是空范围，抹除分摊基准值
        String divideBasisValue = valueSb.toString();
        // Only rows falling back to the empty range keep the divide basis value; rows matched to
        // other ranges store an empty string in that column.
        if(!isEmptyRange){
            divideBasisValue="";
        }
        resultRow.set(sourceCount + 2, divideBasisValue);
        //核算范围
        Long rangeId = range.getRangeId();
        resultRow.set(sourceCount + 3, range.getRangeId());
        //计算维度
        //物料分组编码
        String mGroupNo = (String ) getRowValue(row, "materialGroupNo",false);
        //物料分组单据行、物料、核算范围 -》 计算维度id、计算维度名称
        String spCaldimension = null;
        // A special setting keyed by range id, material id and material group number overrides the
        // range's own dimension. It has the form id@fields, so "12@lot,warehouse" gives id 12 and
        // fields "lot,warehouse".
        spCaldimension=costAccount.getSpCaldimension(rangeId.toString(),materialId.toString(),mGroupNo);
        Long calDimensionID = 0L;
        String calDimesionStr ="";
        if(spCaldimension == null){
            calDimensionID = range.getCalDimensionID();
            calDimesionStr = range.getCaldimension();
        }else{
            String[] spArr= spCaldimension.split("@");
            calDimensionID=Long.valueOf(spArr[0]);
            calDimesionStr=spArr[1];
        }
        //计算维度id
        resultRow.set(sourceCount + 4, calDimensionID);
        //计算纬度值
        sb.setLength(0);
        // The value builder is reused for the dimension values, built the same way as the divide
        // basis values. An empty dimension string leaves this column as an empty string.
        valueSb.setLength(0);
        if (!StringUtils.isEmpty(calDimesionStr)) {
            String[] ivArr = calDimesionStr.split(",");
            for (String dimension : ivArr) {
                valueSb.append(getRowValue(row, dimension,true));
                valueSb.append(CONNECTOR);
            }
        }

        resultRow.set(sourceCount + 5, calDimesionStr);
        resultRow.set(sourceCount + 6, valueSb.toString());
        //核算方式
        String accountType = null;
        //核算范围与核算方式特殊设置
        accountType=costAccount.getSpAccountType(rangeId.toString(), materialId.toString(),mGroupNo);
        if(accountType==null){
            accountType = range.getAccountType();
        }
        resultRow.set(sourceCount + 7, accountType);
        //是否空核算范围
        resultRow.set(sourceCount + 8, range.isEmpty());

        // 实时移动平均或先进先出时，行类型为1、2的数据回写当前期间
        String rowType = (String) getRowValue(row, "rowtype", false);
        // This runs after the account type is settled, so a special account-type setting also
        // decides whether the period is replaced.
        if ((accountType.equals(AccountTypeEnum.MOVEDAVG_INTIME.getValue())
                || accountType.equals(AccountTypeEnum.FIFO.getValue()))
                && (rowType.equals("1")
                || rowType.equals("2"))) {
            Long currentPeriod = costAccount.getCurrentPeriod();
            resultRow.set(rowMeta.getFieldIndex("periodid"), currentPeriod);
        }
        //核算域ID
        resultRow.set(sourceCount + 9, getCostDomainID(resultRow,costAccount,range,calDimesionStr));
        // The domain id set just above is read from resultRow, whose first columns mirror the
        // source. getRowValue's source indices therefore still apply, and any replaced period is
        // the value it reads.
        collector.collect(resultRow);
    }
    /**
     * @param isDivideOrCaldimension 是否是分摊基准和计算维度。分摊基准和计算维度需要处理空值
     */
    private Object getRowValue(RowX row, String field, boolean isDivideOrCaldimension) {
        // The index comes from the source meta. With the flag set, null and "" become "#", so the
        // joined strings keep one slot per field.
        int index = rowMeta.getFieldIndex(field);
        Object value =row.get(index);
        if (isDivideOrCaldimension && (value == null || value.equals(""))){
            value = "#";
        }
        return value;
    }
    private String getCostDomainID(RowX row, CostAccount costAccount, CalRange range,String calDimesionStr) {
        //分摊基准字段值，仅空核算范围记录分摊基准值。
        CalRange emptyCalRange = costAccount.getEmptyCalRange();
        StringBuilder divideVal =new StringBuilder();
        // The empty range is recognised by comparing range ids, so divide basis values enter the
        // key only for rows assigned to it.
        if(emptyCalRange!=null&&emptyCalRange.getRangeId().compareTo(range.getRangeId())== 0 ) {
            for (String basis : costAccount.getDivideBasis()) {
                divideVal.append(getRowValue(row, basis,true)).append(CONNECTOR);
            }
        }else{
            divideVal.append("");
        }
        //计算维度字段值
        StringBuilder calDimesionVal =new StringBuilder();
        if (!StringUtils.isEmpty(calDimesionStr)) {
            String[] ivArr = calDimesionStr.split(",");
            for (String dimension : ivArr) {
                calDimesionVal.append(getRowValue(row, dimension,true)).append(CONNECTOR);
            }
        }
        Long materialId = (Long) getRowValue(row, "material", false);
        Long periodId = (Long) getRowValue(row, "periodid", false);
        Map<String,Object> map =new HashMap<>(16);
        map.put("calDimensionValue",calDimesionVal.toString());
        map.put("calrange",range.getRangeId());
        map.put("costaccount",costAccount.getId());
        map.put("divideBasisValue",divideVal.toString());
        map.put("material",materialId);
        // period is put into the map, but costDomainList has no period entry, so it does not
        // change the id.
        map.put("period",periodId);
        return getCostDomainDimsionKey(map);
    }
    /**
     * 根据计算域维度值拼装计算域ID
     * @return 计算域ID
     */
    private String getCostDomainDimsionKey(Map<String, Object> map) {
        StringBuilder dimensionStr = new StringBuilder();
        // Fields are joined in costDomainList order, each followed by "_", with null or "" written
        // as "#". Dimension "L1_#_", range 5, account 7, no divide value and material 1001 give
        // "L1_#__5_7_#_1001_", which is then hashed.
        for (String field : costDomainList){
            Object value = map.get(field);
            if(value == null || "".equals(value)){
                value = "#";
            }
            dimensionStr.append(value);
            dimensionStr.append("_");
        }
        String domainId = getSHA256Base64Str(dimensionStr.toString());

        return domainId ;
    }

    /**
     * Returns the Base64 text of the SHA-256 digest of the UTF-8 bytes, always 44 characters for
     * the 32-byte digest.
     */
    private static String getSHA256Base64Str(String msg) {
        try {
            // 创建一个提供信息摘要算法的对象，初始化为SHA-256算法的对象
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // 添加计算的内容
            md.update(msg.getBytes(StandardCharsets.UTF_8));

            // 调用方法计算摘要，获取byte类型的结果
            byte[] computation = md.digest();

            // 将byte类型转换为String类型
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support SHA-256, so this branch only wraps the
            // checked exception.
            throw new KDBizException(
                    String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), msg));
        }
    }
}
