/*
 * Prices one group of matrix rows. Rows are split by sub-element into DealMatrixBySubElement
 * instances, each is solved, and their result prices are summed per domain. The first pass also
 * builds per-domain maps (max-row bill and entry ids, zero-price flag, begin quantity and cost)
 * that feed MatrixDesignCostHelper.getPrice. collectData then emits one row per domain and
 * sub-element in the six-field layout of resultMeta, with the serialized price info and a report
 * error type chosen from the summed price.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.RptErrorTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 处理矩阵
 */
public class DealMatrixFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 5913488249026787445L;
    private static final Log logger = LogFactory.getLog(DealMatrixFunction.class);

    private final CommonInfo commonInfo;

    /**
     * Layout of the input rows. resultMeta is the fixed output layout, built once in the
     * constructor.
     */
    private RowMeta rowMeta;
    private RowMeta resultMeta;
    

    public DealMatrixFunction(RowMeta rowMeta, CommonInfo commonInfo) {
        this.rowMeta = rowMeta;
        this.resultMeta = createResultRowMeta();
        this.commonInfo = commonInfo;
    }

    /**
     * 获取结果记录 元数据信息
     * 
     * @return 结果RowMeta
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> iterator = rows.iterator();
        Map<Long, DealMatrixBySubElement> subEleIdMatrixMap = new HashMap<>(16);
        // These three maps are filled only from rows carrying a positive maxrowbillid; the last
        // such row of a domain sets the bill and entry ids.
        Map<String, Long> domainIdMaxRowBillIdMap = new HashMap<>(16);
        Map<String, Long> domainIdMaxRowEntryIdMap = new HashMap<>(16);
        Map<String, Integer> domainIdNeedZeroPriceFlagMap = new HashMap<>(16);
        Set<String> allDomainIds = new HashSet<>(16);
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String domainId = row.getString(rowMeta.getFieldIndex("domainid"));
            allDomainIds.add(domainId);

            Long maxRowBillId = row.getLong(rowMeta.getFieldIndex("maxrowbillid"));
            Long maxRowEntryId = row.getLong(rowMeta.getFieldIndex("maxrowentryid"));
            Integer needZeroPriceInt = row.getInteger(rowMeta.getFieldIndex("needzeroprice"));
            if (maxRowBillId != null && maxRowBillId > 0) {
                domainIdMaxRowBillIdMap.put(domainId, maxRowBillId);
                domainIdMaxRowEntryIdMap.put(domainId, maxRowEntryId);
                // The flag is written when it is positive or when the domain has no flag yet. So 0
                // followed by 1 gives 1, and 1 followed by 0 keeps 1.
                if (needZeroPriceInt > 0 || needZeroPriceInt == 1 || !domainIdNeedZeroPriceFlagMap.
                        containsKey(domainId)) {
                    // 如果需要零价，按零价处理，不管先判断哪条记录
                    domainIdNeedZeroPriceFlagMap.put(domainId, needZeroPriceInt);
                }
            }

            Long subEleId = row.getLong(rowMeta.getFieldIndex("subelementid"));

            // There is one solver per sub-element id, created on its first row; every row is added
            // to its solver.
            DealMatrixBySubElement dealMatrixBySubElement = subEleIdMatrixMap.computeIfAbsent(subEleId,
                    k -> new DealMatrixBySubElement(commonInfo));
            dealMatrixBySubElement.addDomainInfoByRow(row, rowMeta);
        }
        // A group with no rows emits nothing.
        if (subEleIdMatrixMap.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> domainIdTotalPriceMap = new HashMap<>(16);
        Map<String, BigDecimal> domainIdBeginQtyMap = new HashMap<>(16);
        Map<String, BigDecimal> domainIdBeginCostMap = new HashMap<>(16);


        for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
            DealMatrixBySubElement dealMatrixBySubElement = entry.getValue();
            // dealMatrix must run before getResult and getResultPrice are read.
            dealMatrixBySubElement.dealMatrix();

            Map<String, Object[]> domainIdResultMap = dealMatrixBySubElement.getResult();
            for (Map.Entry<String, Object[]> domainIdResultEnt : domainIdResultMap.entrySet()) {
                String domainId = domainIdResultEnt.getKey();
                // The domain total is the sum of the result prices over sub-elements; for example,
                // 3.5 and 1.5 give 5.0.
                BigDecimal resultPrice = dealMatrixBySubElement.getResultPrice(domainId);

                BigDecimal totalPrice = domainIdTotalPriceMap.get(domainId);
                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;
                totalPrice = totalPrice.add(resultPrice);
                domainIdTotalPriceMap.put(domainId, totalPrice);
            }
            
            // 获取子元素期初数量，按域ID记录
            Map<Object, BigDecimal> beginQtysMap = dealMatrixBySubElement.getBeginQtys();
            // Quantities are put rather than added, so each domain keeps the value from the last
            // sub-element visited.
            for (Map.Entry<Object, BigDecimal> beginQtyEntry : beginQtysMap.entrySet()) {
                Object domainIdObj = beginQtyEntry.getKey();
                BigDecimal subQty = beginQtyEntry.getValue();
                domainIdBeginQtyMap.put((String)domainIdObj, subQty);
            }

            // Begin costs, by contrast, are summed across sub-elements.
            Map<Object, BigDecimal> beginCostsMap = dealMatrixBySubElement.getBeginCosts();
            addSub2Total(domainIdBeginCostMap, beginCostsMap);
        }
        
        // 矩阵处理完毕，按域ID获取单价结果
        Map<String, CostPriceResultInfo> domainIdPriceResultMap = new MatrixDesignCostHelper().getPrice(
                domainIdMaxRowBillIdMap, domainIdMaxRowEntryIdMap, domainIdTotalPriceMap, commonInfo,
                domainIdNeedZeroPriceFlagMap, domainIdBeginQtyMap, domainIdBeginCostMap);
        // 将明细数据正常收集到下个环节
        collectData(collector, subEleIdMatrixMap, allDomainIds, domainIdPriceResultMap, domainIdTotalPriceMap);
    }

    /**
     * Visits every domain against every solver and skips pairs for which the solver has no result
     * array.
     */
    private void collectData(Collector collector, Map<Long, DealMatrixBySubElement> subEleIdMatrixMap,
            Set<String> allDomainIds, Map<String, CostPriceResultInfo> domainIdPriceResultMap,
            Map<String, BigDecimal> domainIdTotalPriceMap) {
        
        for (String domainId : allDomainIds) {
            for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
                Long subEleId = entry.getKey();
                DealMatrixBySubElement matrixBySubElement = entry.getValue();
                Object[] resultByDomainId = matrixBySubElement.getResultByDomainId(domainId);
                if (resultByDomainId == null) {
                    continue;
                }
                CostPriceResultInfo priceInfo = domainIdPriceResultMap.get(domainId);
                if (priceInfo != null) {
                    if (priceInfo.isSuccess()) { // 没有找到单价，则不更新结果单价
                        // A sub-element missing from the price result gets unit cost zero.
                        BigDecimal unitCost = (BigDecimal)priceInfo.getCostSubElementUnitcostMap().get(subEleId);
                        unitCost = unitCost == null ? BigDecimal.ZERO : unitCost;
                        matrixBySubElement.setResultPrice(domainId, unitCost);
                    }
                    // The price info is serialized even when isSuccess is false.
                    String priceInfoStr = SerializationUtils.toJsonString(priceInfo);
                    resultByDomainId[this.resultMeta.getFieldIndex("priceinfostr")] = priceInfoStr;
                }
                // The error type is chosen from the summed result price, not from the unit cost
                // set above. The three comparisons cover every sign, so the empty string never
                // remains.
                BigDecimal totalPrice = domainIdTotalPriceMap.get(domainId);
                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;
                String rptErrorType = "";
                if (totalPrice.compareTo(BigDecimal.ZERO) == 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_ZERO_PRICE.getValue();
                } else if (totalPrice.compareTo(BigDecimal.ZERO) < 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_NEG_PRICE.getValue();
                } else if (totalPrice.compareTo(BigDecimal.ZERO) > 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_POS_PRICE.getValue();
                }
                resultByDomainId[this.resultMeta.getFieldIndex("rpterrortype")] = rptErrorType;
                // The solver's result array is wrapped directly as the output row.
                RowX rowX = new RowX(resultByDomainId);
                collector.collect(rowX);
            }
        }
    }

    private RowMeta createResultRowMeta() {
        // The result arrays are indexed by this order, which is why priceinfostr and rpterrortype
        // are set through getFieldIndex.
        return new RowMeta(new Field[] { new Field("domainid", DataType.StringType),
                new Field("subelementid", DataType.LongType), new Field("calprice", DataType.BigDecimalType),
                new Field("dysortlistid", DataType.StringType), new Field("priceinfostr", DataType.StringType),
                new Field("rpterrortype", DataType.StringType)

        });
    }

    /**
     * A null sub-value counts as zero; for example, an existing total of 10 plus 5 gives 15. Keys
     * are cast to String when stored.
     */
    private void addSub2Total(Map<String, BigDecimal> domainIdTotalValueMap,
            Map<Object, BigDecimal> domainIdSubValueMap) {
        // 按域ID累加子元素的值
        for (Map.Entry<Object, BigDecimal> domainIdSubValueEntry : domainIdSubValueMap.entrySet()) {
            Object domainId = domainIdSubValueEntry.getKey();
            BigDecimal subValue = domainIdSubValueEntry.getValue();
            subValue = subValue == null ? BigDecimal.ZERO : subValue;
            BigDecimal totalValue = domainIdTotalValueMap.get(domainId);
            totalValue = totalValue == null ? BigDecimal.ZERO : totalValue;
            totalValue = totalValue.add(subValue);
            domainIdTotalValueMap.put((String)domainId, totalValue);
        }
    }

}
