/*
 * Supplies shared machinery for group-reduce steps that cost rows by account type. The protected
 * helpers fit together as a pipeline: createDataSet turns the incoming RowX group into a DataSet,
 * getGroupList reads group descriptions into maps, mergeCalRangeData splits rows into one data set
 * per range, createAccountType builds a calculator for each, and execute runs them, with
 * createContext supplying the AccountTypeContext they are built with. The output row layout is
 * fixed once at construction by buildResultMeta and is the same for every group this function
 * handles.
 */
package kd.fi.calx.algox.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.AbstractAccountType;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.FIFOCalAT;
import kd.fi.calx.algox.accounttype.FIFOPeriodCalAT;
import kd.fi.calx.algox.accounttype.IAccountType;
import kd.fi.calx.algox.accounttype.MovedAvgIntimeAT;
import kd.fi.calx.algox.accounttype.StandardCostCalAT;
import kd.fi.calx.algox.accounttype.WeightedAvgAT;

public abstract class AbstractAccountTypeFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 9008907713319392661L;
    protected static Log log = LogFactory.getLog(AbstractAccountTypeFunction.class);
    /**
     * Layout of the incoming rows; createDataSet uses it to type the values taken from each RowX.
     */
    private RowMeta rowMeta;
    /**
     * Layout of the rows the account types emit, built once in the constructor from the element
     * map.
     */
    private RowMeta resultRowMeta;
    private CommonInfo commonInfo;
    private Map<Long, CostAccount> costAccountMap;

    public AbstractAccountTypeFunction(RowMeta rowMeta, CommonInfo commonInfo, Map<Long, CostAccount> costAccountMap) {
        this.rowMeta = rowMeta;
        // buildResultMeta reads its argument, not the field, so building it before commonInfo is
        // stored works; the element count in commonInfo at construction fixes the width of every
        // output row.
        this.resultRowMeta = buildResultMeta(commonInfo);
        this.commonInfo = commonInfo;
        this.costAccountMap = costAccountMap;
    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    protected final AccountTypeContext createContext(Collector collector) {
        // Each call makes a new context bound to the given collector; account types created with
        // the same context receive the same collector, result layout and common info.
        AccountTypeContext ctx = new AccountTypeContext(collector, resultRowMeta, commonInfo);
        return ctx;
    }

    protected final DataSet createDataSet(Iterable<RowX> iterable) {
        // The group's iterator is taken once and wrapped without copying rows, so each RowX's
        // values array must line up with rowMeta's field order.
        Algo algo = Algo.create("kd.fi.cal.calculate.AccountTypeCalFunction");
        Iterator<RowX> rowIt = iterable.iterator();
        return algo.createDataSet(new RowXIterator(rowIt), rowMeta);
    }

    /**
     * Adapts RowX iteration to the Object[] rows Algo.createDataSet expects by handing out each
     * row's values array.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = 2887514307777228209L;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }

        private Iterator<RowX> iterable;

        @Override
        public boolean hasNext() {
            return iterable.hasNext();
        }

        @Override
        public Object[] next() {
            return iterable.next().values();
        }
    }

    /**
     * build Output DataSet RowMeta
     */
    private RowMeta buildResultMeta(CommonInfo commonInfo) {
        Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
        int elementSize = elementMap.size();
        // 33 fixed columns followed by two per cost element; with 3 elements the array holds
        // 3*2+33 = 39 fields, indices 0 to 38.
        Field[] resultFields = new Field[elementSize * 2 + 33];
        resultFields[0] = new Field("entryid", DataType.LongType);
        resultFields[1] = new Field("calbycostelement", DataType.BooleanType);
        resultFields[2] = new Field("baseqty", DataType.BigDecimalType);
        resultFields[3] = new Field("priceprecision", DataType.IntegerType);
        resultFields[4] = new Field("amtprecision", DataType.IntegerType);
        resultFields[5] = new Field("actualCost", DataType.BigDecimalType);
        resultFields[6] = new Field("materialcost", DataType.BigDecimalType);
        resultFields[7] = new Field("fee", DataType.BigDecimalType);
        resultFields[8] = new Field("processcost", DataType.BigDecimalType);
        resultFields[9] = new Field("manufacturecost", DataType.BigDecimalType);
        resultFields[10] = new Field("resource", DataType.BigDecimalType);
        resultFields[11] = new Field("costaccount", DataType.LongType);
        resultFields[12] = new Field("bizdate", DataType.DateType);
        resultFields[13] = new Field("unitactualcost", DataType.BigDecimalType);
        resultFields[14] = new Field("unitmaterialcost", DataType.BigDecimalType);
        resultFields[15] = new Field("unitfee", DataType.BigDecimalType);
        resultFields[16] = new Field("unitprocesscost", DataType.BigDecimalType);
        resultFields[17] = new Field("unitmanufacturecost", DataType.BigDecimalType);
        resultFields[18] = new Field("unitresource", DataType.BigDecimalType);
        resultFields[19] = new Field("headid", DataType.LongType);
        resultFields[20] = new Field("recentcostid", DataType.LongType);
        resultFields[21] = new Field("recentcostqty", DataType.BigDecimalType);
        resultFields[22] = new Field("recentcost", DataType.BigDecimalType);
        resultFields[23] = new Field("calrptid", DataType.LongType);
        resultFields[24] = new Field("rcidmod", DataType.IntegerType);
        resultFields[25] = new Field("iscalculated", DataType.BooleanType);
        resultFields[26] = new Field("modvalue", DataType.IntegerType);
        resultFields[27] = new Field("billtypenum", DataType.StringType);
        resultFields[28] = new Field("designatedcost", DataType.BooleanType);
        resultFields[29] = new Field("calbilltype", DataType.StringType);
        resultFields[30] = new Field("costpricesource", DataType.StringType);
        resultFields[31] = new Field("costpricesourcetype", DataType.StringType);
        resultFields[32] = new Field("enablejoincalute", DataType.BooleanType);
        Set<Long> elementIds = elementMap.keySet();
        // Element columns start right after the fixed ones and come in pairs, the element id then
        // the id plus unitcost, in the key order of the element map; an element with id 7 gives
        // columns "7" and "7unitcost".
        int i = 33;
        for (Long elementId : elementIds) {
            resultFields[i++] = new Field(elementId.toString(), DataType.BigDecimalType);
            resultFields[i++] = new Field(elementId.toString() + "unitcost", DataType.BigDecimalType);
        }
        return new RowMeta(resultFields);
    }

    /**
     * Splits the rows of CANDMDataSet into one data set per calculation range, keyed by range and
     * dimension, in the order each key first appears in groupList.
     */
    protected final LinkedHashMap<String, CalRangeDataSet> mergeCalRangeData(DataSet CANDMDataSet, List<Map<String, Object>> groupList) {
        LinkedHashMap<String, CalRangeDataSet> calRangeDataMap = new LinkedHashMap<>(16);
        //创建各计算范围的结构
        Map<String, DataSetBuilder> calRangeDataBuilderMap = new HashMap<>(16);
        // First pass creates an empty builder per key so rows can be appended in one scan; an
        // empty range is keyed by divideBasisValue plus calDimensionValue, otherwise by calRange
        // plus calDimensionValue, by plain concatenation with no separator.
        for (Map<String, Object> groupValue : groupList) {
            Integer ingroupseq = (Integer) groupValue.get("ingroupseq");
            String accountType = (String) groupValue.get("accountType");
            // A repeated empty-range key has its entry and builder replaced, so it keeps the last
            // group's accountType, while a repeated normal key keeps the first.
            if ((Boolean) groupValue.get("isEmptyRange")) {
                String key = groupValue.get("divideBasisValue").toString() + groupValue.get("calDimensionValue").toString();
                calRangeDataMap.put(key, new CalRangeDataSet(null, ingroupseq, accountType));
                calRangeDataBuilderMap.put(key, Algo.create(this.getClass().getName()).createDataSetBuilder(CANDMDataSet.getRowMeta()));
                continue;
            }

            String calDimensionValue = groupValue.get("calDimensionValue").toString();
            String calRangeId = groupValue.get("calRange").toString();
            String key = calRangeId + calDimensionValue;
            CalRangeDataSet rangeSet = calRangeDataMap.get(key);
            if (rangeSet == null) {
                calRangeDataMap.put(key, new CalRangeDataSet(null, ingroupseq, accountType));
                calRangeDataBuilderMap.put(key, Algo.create(this.getClass().getName()).createDataSetBuilder(CANDMDataSet.getRowMeta()));
            }
        }
        // Second pass routes each row by the same key rule; a row whose key no group produced
        // finds no builder and the append throws a NullPointerException, so groupList must cover
        // every row.
        for (Row row : CANDMDataSet) {
            boolean isEmptyRange = row.getBoolean("isEmptyRange");
            String key;
            if (isEmptyRange) {
                key = row.get("divideBasisValue").toString() + row.get("calDimensionValue").toString();
            }else {
                String calDimensionValue = row.get("calDimensionValue").toString();
                String calRangeId = row.get("calRange").toString();
                key = calRangeId + calDimensionValue;
            }

            DataSetBuilder builder = calRangeDataBuilderMap.get(key);
            builder.append(row);
        }

        // Every key gets a built data set, including ones no row reached, which end up empty
        // rather than null.
        for (Map.Entry<String, CalRangeDataSet> calRangeDataSetEntry : calRangeDataMap.entrySet()) {
            String key = calRangeDataSetEntry.getKey();
            CalRangeDataSet calRangeDataSet = calRangeDataSetEntry.getValue();
            DataSetBuilder builder = calRangeDataBuilderMap.get(key);
            calRangeDataSet.setDataSet(builder.build());
        }
        return calRangeDataMap;
    }

    /**
     * Builds a filter expression matching one group; text values are wrapped in single quotes and
     * the others inserted bare. For divideBasis 1, divideBasisValue A, calRange 2, calDimension 3,
     * calDimensionValue B and accountType X it gives divideBasis = 1 and divideBasisValue = 'A'
     * and calRange = 2 and calDimension = 3 and calDimensionValue = 'B' and accountType = 'X'.
     */
    protected final String buildFilterStr(Map<String, Object> groupValue) {
        StringBuilder filterStr = new StringBuilder();
        filterStr.append("divideBasis = ").append(groupValue.get("divideBasis")).append(" and ")
                .append("divideBasisValue = '").append(groupValue.get("divideBasisValue")).append("' and ")
                .append("calRange = ").append(groupValue.get("calRange")).append(" and ")
                .append("calDimension = ").append(groupValue.get("calDimension")).append(" and ")
                .append("calDimensionValue = '").append(groupValue.get("calDimensionValue")).append("' and ")
                .append("accountType = '").append(groupValue.get("accountType")).append('\'');
        return filterStr.toString();
    }

    /**
     * Reads rptSet to its end, copying into one map per row the eight fields that
     * mergeCalRangeData and buildFilterStr look up, in row order; isEmptyRange is copied as is and
     * later unboxed by mergeCalRangeData, so a null there fails at that point.
     */
    protected final List<Map<String, Object>> getGroupList(DataSet rptSet) {
        List<Map<String, Object>> groupValueList = new ArrayList<>(16);
        while (rptSet.hasNext()) {
            Row row = rptSet.next();
            Map<String, Object> map = new HashMap<>();
            map.put("divideBasis", row.get("divideBasis"));
            map.put("divideBasisValue", row.get("divideBasisValue"));
            map.put("calRange", row.get("calRange"));
            map.put("calDimension", row.get("calDimension"));
            map.put("calDimensionValue", row.get("calDimensionValue"));
            map.put("accountType", row.get("accountType"));
            map.put("ingroupseq", row.get("ingroupseq"));
            map.put("isEmptyRange", row.get("isEmptyRange"));
            groupValueList.add(map);
        }
        return groupValueList;
    }


    /**
     * Runs calculateOut on every account type before any afterAllCalculate, so each
     * afterAllCalculate starts only once all calculateOut calls have finished; list order sets the
     * order within each pass.
     */
    protected final void execute(AccountTypeContext ctx, List<IAccountType> accountTypeList) {
        for (IAccountType accountType : accountTypeList) {
            accountType.calculateOut();
        }
        for (IAccountType accountType : accountTypeList) {
            accountType.afterAllCalculate();
        }
    }

    /**
     * Pairs one range's rows with the account type that will cost them; mergeCalRangeData creates
     * it with a null data set and fills that in after building.
     */
    protected static final class CalRangeDataSet {
        private DataSet dataSet;
        private String accountType;

        public CalRangeDataSet(DataSet dataSet, Integer ingroupseq, String accountType) {
            this.dataSet = dataSet;
            this.accountType = accountType;
        }

        public void setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        /**
         * Both merge helpers need dataSet to be set already, since they call union on it.
         */
        private void union(DataSet set) {
            this.dataSet = this.dataSet.union(set);
        }

        private void addDataSet(DataSet... sets) {
            this.dataSet = this.dataSet.union(sets);
        }


        protected String getAccountType() {
            return accountType;
        }

        protected DataSet getDataSet() {
            return dataSet;
        }
    }

    /**
     * Maps an account type value to its calculator, passing the running mode stored under the same
     * value; SPPRICE reuses WeightedAvgAT with its own running mode, only the two WeightedAvgAT
     * cases receive costAccountMap, and a value matching none of the six cases returns null.
     */
    protected final IAccountType createAccountType(String accountType, AccountTypeContext ctx, DataSet dataSet) {
        AbstractAccountType at = null;
        Map<String, Integer> runningModeMap = commonInfo.getRunningModeMap();
        if (AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)) {
            at = new WeightedAvgAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.WEIGHTAVG.getValue()), costAccountMap);
        } else if (AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
            //与加权平均共用同一实现
            at = new WeightedAvgAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.SPPRICE.getValue()), costAccountMap);
        } else if (AccountTypeEnum.MOVEDAVG_INTIME.getValue().equals(accountType)) {
            at = new MovedAvgIntimeAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()));
        } else if (AccountTypeEnum.FIFO.getValue().equals(accountType)) {
            at = new FIFOCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.FIFO.getValue()));
        } else if (AccountTypeEnum.FIN_FOUT_PERIOD.getValue().equals(accountType)) {
            at = new FIFOPeriodCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue()));
        } else if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
            at = new StandardCostCalAT(ctx, dataSet, runningModeMap.get(AccountTypeEnum.STANDARDCOST.getValue()));
        }
        return at;
    }
}
