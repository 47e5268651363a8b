/*
 * Builds and solves, for one sub-element, a linear system whose unknowns are per-domain prices,
 * then turns the roots into per-domain result arrays. addDomainInfoByRow is called once per input
 * row and fills quantity and cost maps keyed by domain id or by a "source_destination" transfer
 * key. dealMatrix then adjusts those maps for domains without real output or without input, builds
 * one equation per domain, drops the excluded rows and columns, passes the system to
 * LinearEquationsDataFactory and maps the roots back to domain ids. Domains left at a zero price
 * take a transfer-weighted price from their sources and, when enabled, the period out price. The
 * getResult* methods and setResultPrice read and patch the arrays that dealMatrix stored in
 * domainIdResultMap.
 */
package kd.fi.calx.algox.matrix.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.LinearEquationsDataFactory;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.log.MatrixLogUtils;
import kd.fi.calx.algox.matrix.obj.MatrixInfo;

public class DealMatrixBySubElement {

    private static final Log logger = LogFactory.getLog(DealMatrixBySubElement.class);

    /**
     * Per-domain maps hold the figures of the last row seen for that domain. dealMatrix later
     * overwrites some entries, so after it runs they no longer match the input rows.
     */
    private Map<Object, BigDecimal> beginCosts = new HashMap<>(16);
    /**
     * Period out price per domain: actualcost_out divided by baseqty_out at 10 decimals, or zero
     * when the out quantity is zero.
     */
    private Map<Object, BigDecimal> domainIdOutPriceMap = new HashMap<>(16);
    private Map<Object, BigDecimal> fixedInCosts = new HashMap<>(16);
    /**
     * Keyed by "source_destination" with nulls stored as zero. These maps feed the self-transfer
     * and off-diagonal terms of each equation.
     */
    private Map<Object, BigDecimal> transInQtys = new HashMap<>(16);

    private Map<Object, BigDecimal> transOutQtys = new HashMap<>(16);
    private Map<Object, BigDecimal> fixedOutCosts = new HashMap<>(16);
    private Map<Object, BigDecimal> beginQtys = new HashMap<>(16);
    private Map<Object, BigDecimal> inQtys = new HashMap<>(16);
    private Map<Object, BigDecimal> outQtys = new HashMap<>(16);
    private Map<Object, BigDecimal> fixedOutQtys = new HashMap<>(16);
    private Map<Object, BigDecimal> fixedInQtys = new HashMap<>(16);

    /**
     * Maps each destination domain id to every transfer key that ended in it. getNoOutDomainPrice
     * walks this set to average the source prices.
     */
    private Map<String, Set<String>> destDomainIdTransKeyMap = new HashMap<>(16);
    /**
     * Ids in order of first appearance. A domain's position here is its row and column index in
     * the full matrix, and a solver error code is read as an index into this list.
     */
    private List<String> domainIds = new ArrayList<>(16);
    /**
     * Running sum of calouttransqty over every row whose domainid is the key. It is subtracted
     * from the out quantity in the diagonal coefficient.
     */
    private Map<Object, BigDecimal> destDomainTransOutQtyMap = new HashMap<>(16);

    /**
     * Both flags are unboxed without a null check in dealMatrix and its helpers, so the two
     * parameters must resolve to non-null Booleans.
     */
    private Boolean matrixChangeOne;
    private Boolean matrixUseOutPrice;
    /**
     * Keeps the last non-empty dysortlistid seen, and stays empty if no row carried one.
     */
    private String sortId = "";

    /**
     * Each value is {domainId, subElementId, price, sortId, "", ""}. buildResult fills it and
     * setResultPrice patches it in place.
     */
    private final Map<String, Object[]> domainIdResultMap = new HashMap<>(16);

    /**
     * Taken from the last row added. Every result array carries this single value.
     */
    private Long subElementId;
    private CommonInfo commonInfo;

    /**
     * Reads both flags once, here. Later changes to the parameter cache are not seen by this
     * instance.
     */
    public DealMatrixBySubElement(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
        this.matrixChangeOne = (Boolean) commonInfo.getParamCache().getParamValue("matrix_change_one");
        this.matrixUseOutPrice = (Boolean) commonInfo.getParamCache().getParamValue("matrix_use_outprice");
    }

    /**
     * Domain-level fields are overwritten by a later row for the same domain, while transfer
     * quantities are stored per source/destination pair. baseqty_out and actualcost_out are used
     * without a null check.
     */
    public void addDomainInfoByRow(RowX row, RowMeta rowMeta) {
        String dySortListId = row.getString(rowMeta.getFieldIndex("dysortlistid"));
        sortId = StringUtils.isEmpty(dySortListId)? sortId : dySortListId;
        String domainId = row.getString(rowMeta.getFieldIndex("domainid"));
        String srcDomainId = row.getString(rowMeta.getFieldIndex("srcdomainid"));
        BigDecimal balPeriodOutQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty_out"));
        BigDecimal balPeriodOutCost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost_out"));
        // Example: actualcost_out 105 over baseqty_out 7 gives 15.0000000000. A zero quantity
        // gives zero instead of a division error.
        BigDecimal outPrice = balPeriodOutQty.compareTo(BigDecimal.ZERO) != 0  ? balPeriodOutCost.divide(balPeriodOutQty, 10, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        domainIdOutPriceMap.put(domainId, outPrice);

        beginCosts.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("begincost")));
        fixedInCosts.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedincost")));

        // The "src_dest" key shape is shared with buildMatrix, dealNotDomainOut, dealNoBeginNoIn
        // and getNoOutDomainPrice; the last one recovers the source as the text before the first
        // underscore.
        String transKey = srcDomainId + "_" + domainId;
        BigDecimal transQty = row.getBigDecimal(rowMeta.getFieldIndex("transqty"));
        transQty = transQty == null ? BigDecimal.ZERO : transQty;
        transInQtys.put(transKey, transQty);

        BigDecimal transOutQty = row.getBigDecimal(rowMeta.getFieldIndex("calouttransqty"));
        transOutQty = transOutQty == null ? BigDecimal.ZERO : transOutQty;
        transOutQtys.put(transKey, transOutQty);

        // Adds instead of overwriting. With rows A_C carrying 2 and B_C carrying 3, the entry for
        // C becomes 5.
        BigDecimal tmpTransOutQty = destDomainTransOutQtyMap.computeIfAbsent(domainId, k -> BigDecimal.ZERO);
        destDomainTransOutQtyMap.put(domainId, tmpTransOutQty.add(transOutQty));

        Set<String> srcDestDomainId = destDomainIdTransKeyMap.computeIfAbsent(domainId, k -> new HashSet<>(16));
        srcDestDomainId.add(transKey);

        fixedOutCosts.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedoutcost")));
        beginQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("beginqty")));
        inQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("inqty")));
        outQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("outqty")));
        fixedOutQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedoutqty")));
        fixedInQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedinqty")));
        // The linear contains check keeps ids unique and in first-seen order, which fixes each
        // domain's matrix index.
        if (!domainIds.contains(domainId)) {
            domainIds.add(domainId);
        }
        subElementId = row.getLong(rowMeta.getFieldIndex("subelementid"));
    }

    /**
     * The flagging helpers run before buildMatrix because they rewrite the maps the coefficients
     * are read from. The stored maps stay changed and results are added to domainIdResultMap, so a
     * second call works on already-adjusted data.
     */
    public Map<String, Object[]> dealMatrix() {
        int domainSize = domainIds.size();
        List<Integer> noOutPutIndex = new ArrayList<>(16);
        List<Integer> noInPutIndex = new ArrayList<>(16);
        for (int index = 0; index < domainSize; index++) {
            String currDomainId = domainIds.get(index);
            dealNotDomainOut(noOutPutIndex, index, currDomainId);
            dealNoBeginNoIn(noInPutIndex, index, currDomainId);
        }

        BigDecimal[][] variableCoef  = new BigDecimal[domainSize][domainSize];
        BigDecimal[] constantCoef = new BigDecimal[domainSize];

        buildMatrix(domainSize, variableCoef, constantCoef);

        // Runs on the full square matrix before any removal, so index i still matches domainIds.
        dealSelfValZero(variableCoef, constantCoef);

        // Domains without begin or in quantity are always dropped. Domains without real output are
        // dropped only when matrix_change_one is off, since with it on dealNotDomainOut has
        // already reset their output to one. Example: four domains, noIn [1], noOut [1,3], flag
        // off gives removeIndex [1,3] and a 2×2 system for domains 0 and 2.
        List<Integer> removeIndex = new ArrayList<>(noInPutIndex);
        if (!matrixChangeOne) {
            for (Integer noOutIndex : noOutPutIndex) {
                if (!removeIndex.contains(noOutIndex)) {
                    removeIndex.add(noOutIndex);
                }
            }
        }
        variableCoef = removeNoOutVar(domainSize, removeIndex, variableCoef);

        constantCoef = removeNoOutCon(domainSize, removeIndex, constantCoef);

        BigDecimal[] resolveResult = null;

        // Collects the system and the adjusted maps for MatrixLogUtils. The solution and price map
        // are set before logDetailInfo is called.
        MatrixInfo matrixInfo = new MatrixInfo();
        setCommonMatrixInfo(matrixInfo);
        matrixInfo.setNoOutPutIndex(noOutPutIndex);
        matrixInfo.setNoInPutIndex(noInPutIndex);
        matrixInfo.setConstantCoef(constantCoef);
        matrixInfo.setVariableCoef(variableCoef);
        MatrixLogUtils logUtils = new MatrixLogUtils(commonInfo, matrixInfo);
        resolveResult = resolveMatrix(domainSize, matrixInfo, logUtils);
        Map<String, BigDecimal> domainPriceMap = getDomainPriceMap(matrixInfo, resolveResult);
        matrixInfo.setResolveResult(resolveResult);
        matrixInfo.setDomainPriceMap(domainPriceMap);

        logUtils.logDetailInfo();

        buildResult(domainSize, resolveResult, domainPriceMap);
        return domainIdResultMap;
    }

    /**
     * Walks domainIds with the same skip rule that built removeIndex, so the k-th root lands on
     * the k-th kept domain. Example: domains [A,B,C] with B removed and roots [8,5] give A 8 and C
     * 5. Removed domains get no entry, which buildResult reads as zero.
     */
    private Map<String, BigDecimal> getDomainPriceMap(MatrixInfo matrixInfo, BigDecimal[] resolveResult) {
        List<Integer> noOutPutIndex = matrixInfo.getNoOutPutIndex();
        List<Integer> noInPutIndex = matrixInfo.getNoInPutIndex();
        Map<String, BigDecimal> domainPriceMap = new HashMap<>(16);
        // A null solution yields an empty map.
        if (resolveResult != null) {
            int index = 0;
            int resultIndex = 0;
            for (String domainId : domainIds) {
                boolean removeNoOut = noOutPutIndex.contains(index) && !matrixChangeOne;
                boolean removeNoIn = noInPutIndex.contains(index);
                if (removeNoOut || removeNoIn) {
                    ++index;
                    continue;
                }
                ++index;
                domainPriceMap.put(domainId, resolveResult[resultIndex++]);
            }
        }
        return domainPriceMap;
    }

    /**
     * Writes one array for every domain, removed ones included. If the solution is null or empty,
     * every price starts at zero and only dealZeroOrNegPrice can change it.
     */
    private void buildResult(int domainSize, BigDecimal[] resolveResult, Map<String, BigDecimal> domainPriceMap) {
        boolean isNoResult = (resolveResult == null || resolveResult.length < 1);

        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < domainSize; index++) {
            String currDomainId = domainIds.get(index);
            Object[] result = new Object[6];
            result[0] = currDomainId;
            result[1] = subElementId;
            BigDecimal price = BigDecimal.ZERO;
            if (!isNoResult) {
                BigDecimal domainPrice = domainPriceMap.get(currDomainId);
                price = (domainPrice == null) ? BigDecimal.ZERO : domainPrice;
                // Zero covers both a true zero root and a domain removed from the system. The
                // fallback price is not written back into domainPriceMap, so one domain's fallback
                // never feeds another's and the outcome does not depend on domain order.
                if (price.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal noOutDomainPrice = getNoOutDomainPrice(currDomainId, destDomainIdTransKeyMap, transInQtys, domainPriceMap);
                    price = noOutDomainPrice;
                    builder.append("\r\n");
                    builder.append(currDomainId);
                    builder.append(", subelementId:");
                    builder.append(subElementId);
                    builder.append(",");
                    builder.append(price);
                }
            }
            price = dealZeroOrNegPrice(price, currDomainId);
            result[2] = price;
            result[3] = sortId;
            result[4] = "";
            result[5] = "";
            domainIdResultMap.put(currDomainId, result);
        }

        // Collects all zero-price domains into a single info log instead of one line each.
        if (builder.length() > 0) {
            String string = builder.toString();
            logger.info("成本域无解（解为0）：" + string);
        }
    }

    /**
     * matrix_new_resolve picks the solver and is unboxed, so it must be set. Any exception is
     * logged and replaced by an all-zero solution of length domainSize, so dealMatrix continues.
     * getDomainPriceMap reads only as many roots as there are kept domains, so the surplus zeros
     * go unused.
     */
    private BigDecimal[] resolveMatrix(int domainSize, MatrixInfo matrixInfo, MatrixLogUtils logUtils) {
        BigDecimal[][] variableCoef = matrixInfo.getVariableCoef();
        BigDecimal[] constantCoef = matrixInfo.getConstantCoef();

        BigDecimal[] resolveResult;
        LinearEquationsDataFactory linearEqDataFactory = null;
        try {
            logUtils.logBeforeResolve();
            // The finally block closes the factory whether the solve succeeded or threw.
            linearEqDataFactory = new LinearEquationsDataFactory(null, null);
            Boolean newSov = (Boolean) commonInfo.getParamCache().getParamValue("matrix_new_resolve");
            if (newSov) {
                resolveResult = linearEqDataFactory.resolveNew(variableCoef, constantCoef);
            } else {
                resolveResult = linearEqDataFactory.resolve(variableCoef, constantCoef);
            }
        } catch (Exception e) {
            String noOutDomainId = "";
            try {
                // For a KDBizException, the error code is parsed as an integer and used as an
                // index into the full domainIds list, only to name a domain in the log.
                if (e instanceof KDBizException) {
                    ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                    if (errorCode != null) {
                        Integer errorIndex = Integer.valueOf(errorCode.getCode());
                        noOutDomainId = domainIds.get(errorIndex);
                    }
                }
                logger.info("DealMatrix_Error：domainIds：" + domainIds + ", subelementId:" + subElementId + ",noout:" + noOutDomainId);
                logger.info("DealMatrixFunction reduce LinearEquationsDataFactory 解方程出错，相关信息：, subelementId:" + subElementId, e);
                String exMsg = "matrix-error-：, subelementId:" + subElementId + ExceptionUtils.getExceptionStackTraceMessage(e);
                matrixInfo.setExMsg(exMsg);
            } catch (Throwable throwable) {
                logger.error(throwable);
            }
            resolveResult = new BigDecimal[domainSize];
            for (int i = 0; i < domainSize; i++) {
                resolveResult[i] = BigDecimal.ZERO;
            }
        } finally {
            if (linearEqDataFactory != null) linearEqDataFactory.close();
        }
        return resolveResult;
    }

    public Object[] getResultByDomainId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        return result;
    }

    /**
     * Fallbacks for a domain without a result: its own id here, 0L for the sub-element, zero for
     * the price, and the current sortId for the sort list.
     */
    public String getResultDomainId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        String returnValue = (result == null) ?  domainId: (String) result[0];
        return returnValue;
    }

    public Long getResultSubEleId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        Long returnValue = (result == null) ? Long.valueOf(0L) : (Long) result[1];
        return returnValue;
    }

    public BigDecimal getResultPrice(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        BigDecimal returnValue = (result == null) ? BigDecimal.ZERO : (BigDecimal) result[2];
        return returnValue;
    }

    /**
     * Changes the array held in the result map, so later getResultPrice and getResult calls see
     * the new value. Unknown domains are ignored.
     */
    public void setResultPrice(String domainId, BigDecimal value) {
        Object[] result = domainIdResultMap.get(domainId);
        if (result == null) {
            return;
        }
        result[2] = value;
    }

    public String getResultSortListId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        String returnValue = (result == null) ? sortId : (String) result[3];
        return returnValue;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    /**
     * The getters return the live maps and list. Caller changes alter what dealMatrix reads, and
     * after dealMatrix the getters show the adjusted values.
     */
    public Map<Object, BigDecimal> getBeginCosts() {
        return beginCosts;
    }

    public Map<Object, BigDecimal> getDomainIdOutPriceMap() {
        return domainIdOutPriceMap;
    }

    public Map<Object, BigDecimal> getFixedInCosts() {
        return fixedInCosts;
    }

    public Map<Object, BigDecimal> getTransInQtys() {
        return transInQtys;
    }

    public Map<Object, BigDecimal> getTransOutQtys() {
        return transOutQtys;
    }

    public Map<Object, BigDecimal> getFixedOutCosts() {
        return fixedOutCosts;
    }

    public Map<Object, BigDecimal> getBeginQtys() {
        return beginQtys;
    }

    public Map<Object, BigDecimal> getInQtys() {
        return inQtys;
    }

    public Map<Object, BigDecimal> getOutQtys() {
        return outQtys;
    }

    public Map<Object, BigDecimal> getFixedOutQtys() {
        return fixedOutQtys;
    }

    public Map<Object, BigDecimal> getFixedInQtys() {
        return fixedInQtys;
    }

    public Map<String, Set<String>> getDestDomainIdTransKeyMap() {
        return destDomainIdTransKeyMap;
    }

    public List<String> getDomainIds() {
        return domainIds;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public Map<Object, BigDecimal> getDestDomainTransOutQtyMap() {
        return destDomainTransOutQtyMap;
    }

    /**
     * Missing keys and stored nulls both read as zero, so an absent field adds nothing to a
     * coefficient.
     */
    private BigDecimal getBigDecimal(Map<Object, BigDecimal> map , Object key) {
        BigDecimal value = map.get(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Diagonal term: selfTransIn·out − (out − fixedOut − transOutSum)·totalIn −
     * totalIn·selfTransOut, where totalIn = begin + in, rounded to 10 decimals. Example for a lone
     * domain with out 10, begin 4, in 6 and no fixed output or transfers: 0 − 10·10 − 0 = −100.
     */
    private BigDecimal getSelfCoefVal(String currDomainId, Map<Object, BigDecimal> transQtys, Map<Object, BigDecimal> beginQtys,
                                      Map<Object, BigDecimal> inQtys, Map<Object, BigDecimal> outQtys, Map<Object, BigDecimal> fixedOutQtys, Map<Object, BigDecimal> transOutQtys,
                                      Map<Object, BigDecimal> destDomainTransOutQtyMap) {
        String transKey = currDomainId + "_" + currDomainId;
        BigDecimal selfTransQty = getBigDecimal(transQtys, transKey);

        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);

        BigDecimal noFixedOutQty = getBigDecimal(outQtys, currDomainId).subtract(getBigDecimal(fixedOutQtys, currDomainId)).subtract(getBigDecimal(destDomainTransOutQtyMap, currDomainId));

        BigDecimal totalInQty =   getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));

        BigDecimal selfTransOutQty = getBigDecimal(transOutQtys, transKey);
        BigDecimal rightOutQty = totalInQty.multiply(selfTransOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);

        return selfTransQty.multiply(outQty).subtract(noFixedOutQty.multiply(totalInQty)).subtract(rightOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Off-diagonal term for row = current (destination) and column = source:
     * transIn(src→cur)·out(cur) − totalIn(cur)·transOut(src→cur). Example: transfer in 3, out 10,
     * totalIn 20, transfer out 1 gives 30 − 20 = 10.
     */
    private BigDecimal getOtherDomainCoefVal(String currDomainId, String srcDomainId, Map<Object, BigDecimal> transQtys, Map<Object, BigDecimal> outQtys,
                                             Map<Object, BigDecimal> transOutQtys, Map<Object, BigDecimal> beginQtys, Map<Object, BigDecimal> inQtys) {
        String transKey = srcDomainId + "_" + currDomainId;
        BigDecimal transQty = getBigDecimal(transQtys, transKey);
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        BigDecimal transOutQty = getBigDecimal(transOutQtys, transKey);
        BigDecimal totalInQty =  getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));
        BigDecimal rigthOutQty = totalInQty.multiply(transOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);

        logger.info(currDomainId + "-DealMatrixFunction-getOtherDomainCoefVal==>{}", Arrays.asList(new Serializable[]{transKey, transQty, outQty, transOutQty, totalInQty, rigthOutQty}));
        return transQty.multiply(outQty).subtract(rigthOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Constant term: fixedOutCost·totalIn − (beginCost + fixedInCost)·out. Continuing the
     * lone-domain example, begin cost 50 and fixed-in cost 30 give 0 − 80·10 = −800. The row
     * −100·x = −800 then has root 8, i.e. 80 over 10 units.
     */
    private BigDecimal getConstantCoefVal(String currDomainId, Map<Object, BigDecimal> inQtys, Map<Object, BigDecimal> outQtys,
                                          Map<Object, BigDecimal> beginQtys, Map<Object, BigDecimal> fixedInCosts, Map<Object, BigDecimal> fixedOutCosts, Map<Object, BigDecimal> beginCosts) {
        BigDecimal fixedOutCost = getBigDecimal(fixedOutCosts, currDomainId);
        BigDecimal totalInQty = getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));
        BigDecimal beginAndFixedInCost = getBigDecimal(beginCosts, currDomainId).add(getBigDecimal(fixedInCosts, currDomainId));
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        return fixedOutCost.multiply(totalInQty).subtract(beginAndFixedInCost.multiply(outQty)).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Copies the kept rows by reference into a temporary matrix, then copies the kept columns.
     * Example: removing [1] from 3×3 keeps rows and columns 0 and 2 as a 2×2. An empty list
     * returns the input unchanged. Because the list size sets the new dimension, it must hold
     * distinct, in-range indexes.
     */
    private BigDecimal[][] removeNoOutVar(int domainSize, List<Integer> noOutPutIndex, BigDecimal[][] variableCoef) {
        int matrixCount = domainSize;
        int finalDmCount = matrixCount - noOutPutIndex.size();

        BigDecimal[][] tempVariableMatrix = new BigDecimal[finalDmCount][matrixCount];
        BigDecimal[][] finalVariableMatrix = new BigDecimal[finalDmCount][finalDmCount];

        int tempindex = 0;
        if (!noOutPutIndex.isEmpty()) {

            for (int i = 0; i < matrixCount; i++) {
                if (noOutPutIndex.contains(i)) {
                    continue;
                }
                tempVariableMatrix[tempindex] = variableCoef[i];

                tempindex++;
            }

            for (int i = 0; i < finalDmCount; i++) {
                tempindex = 0;
                for (int j = 0; j < matrixCount; j++) {
                    if (noOutPutIndex.contains(j)) {
                        continue;
                    }
                    finalVariableMatrix[i][tempindex] = tempVariableMatrix[i][j];
                    tempindex++;
                }
            }
            variableCoef = finalVariableMatrix;
        }
        return variableCoef;
    }

    /**
     * Applies only with matrix_use_outprice on. A price ≤ 0 is replaced by a positive out price,
     * e.g. −2 with out price 15 becomes 15. If the out price is not positive, the price is kept as
     * is.
     */
    private BigDecimal dealZeroOrNegPrice(BigDecimal price, String currDomainId) {
        if (!matrixUseOutPrice) {
            return price;
        }
        BigDecimal outPrice = getBigDecimal(domainIdOutPriceMap, currDomainId);
        boolean isPriceLessZero = price.compareTo(BigDecimal.ZERO) <= 0;
        boolean outPriceLargeZero = outPrice.compareTo(BigDecimal.ZERO) > 0;
        if (isPriceLessZero && outPriceLargeZero) {
            price = outPrice;
        }
        return price;
    }

    /**
     * Applies only when MATRIX_SAMEVAR_USE_BEGININ is on. The index i refers to the full,
     * unreduced matrix.
     */
    private void dealSelfValZero(BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {

        Boolean sameVarUseBeginIn = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ);
        if (!sameVarUseBeginIn) {
            return;
        }
        StringBuilder builder1 = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();
        for (int i = 0; i < variableCoef.length; i++) {
            if (variableCoef[i][i].compareTo(BigDecimal.ZERO) == 0) {
                String currDomainId = domainIds.get(i);

                BigDecimal curBeginCost = getBigDecimal(beginCosts, currDomainId);
                BigDecimal curFixedCost = getBigDecimal(fixedInCosts, currDomainId);
                BigDecimal curBeginQty = getBigDecimal(beginQtys, currDomainId);
                BigDecimal curFixedInQty = getBigDecimal(fixedInQtys, currDomainId);

                BigDecimal curAllInQty = curBeginQty.add(curFixedInQty);
                BigDecimal curAllInCost = curBeginCost.add(curFixedCost);
                // Example: begin cost 100 plus fixed-in cost 20 over begin qty 5 plus fixed-in qty
                // 1 gives 20. When both quantities are zero, the row stays unchanged and is only
                // logged.
                if (curAllInQty.compareTo(BigDecimal.ZERO) != 0) {
                    // the row becomes x_i = average price of begin and fixed-in
                    for (int j = 0; j < variableCoef.length; j++) {
                        variableCoef[i][j] = BigDecimal.ZERO;
                    }
                    variableCoef[i][i] = BigDecimal.ONE;
                    constantCoef[i] = curAllInCost.divide(curAllInQty, 10, BigDecimal.ROUND_HALF_UP);
                    builder1.append(currDomainId);
                    builder1.append("#");
                }
                // builder2 lists every zero diagonal, converted or not, while builder1 lists only
                // the converted ones.
                builder2.append(currDomainId);
                builder2.append("#");
            }
        }
        if (builder1.length() > 0) {
            String zeroConvertedIds = builder1.toString();
            logger.info("DealMatrix_Error：系数为0，并转换 ==>{}", zeroConvertedIds);
        }
        if (builder2.length() > 0) {
            String zeroIds = builder2.toString();
            logger.info("DealMatrix_Error：系数为0 ==>{}", zeroIds);
        }
    }

    /**
     * Uses the same index list as removeNoOutVar, so each constant stays aligned with its row.
     */
    private BigDecimal[] removeNoOutCon(int domainSize, List<Integer> noOutPutIndex, BigDecimal[] constantCoef) {
        int matrixCount = domainSize;
        int finalDmCount = matrixCount - noOutPutIndex.size();

        BigDecimal[] finalConstantMatrix = new BigDecimal[finalDmCount];
        int finalindex = 0;
        if (!noOutPutIndex.isEmpty()) {

            for (int i = 0; i < matrixCount; i++) {
                if (noOutPutIndex.contains(i)) {
                    continue;
                }

                finalConstantMatrix[finalindex] = constantCoef[i];
                finalindex++;
            }
            constantCoef = finalConstantMatrix;
        }

        return constantCoef;
    }

    /**
     * Weighted average of source prices by transfer-in quantity. Example: A_C 4 at price 10 and
     * B_C 6 at price 5 give (40+30)/10 = 7. A source without a price still adds its quantity, so
     * with B unpriced the result is 40/10 = 4. With no non-zero transfers the result is zero.
     */
    private BigDecimal getNoOutDomainPrice(String currDomainId, Map<String, Set<String>> destDomainIdTransDomianMap, Map<Object, BigDecimal> transQtys, Map<String, BigDecimal> domainPriceMap) {
        BigDecimal srcTotalCost = BigDecimal.ZERO;
        BigDecimal transTotalInQty = BigDecimal.ZERO;

        BigDecimal price = BigDecimal.ZERO;

        // Never null for a domain in domainIds, because addDomainInfoByRow always creates this
        // entry. Each key in it also has a non-null transInQtys value.
        Set<String> transKeys = destDomainIdTransDomianMap.get(currDomainId);
        int tmpAmtPrecision = 10;
        for (String transKey : transKeys) {
            BigDecimal transInQty = transQtys.get(transKey);
            if (transInQty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            transTotalInQty = transTotalInQty.add(transInQty);
            // A self transfer such as C_C looks up C's own price, which at this point is zero or
            // absent.
            BigDecimal srcPrice = domainPriceMap.get(transKey.split("_")[0]);
            if (srcPrice == null) {
                continue;
            }
            BigDecimal srcCost = transInQty.multiply(srcPrice).setScale(tmpAmtPrecision, BigDecimal.ROUND_HALF_UP);
            srcTotalCost = srcTotalCost.add(srcCost);
        }
        if (transTotalInQty.compareTo(BigDecimal.ZERO) != 0) {
            price = srcTotalCost.divide(transTotalInQty, 10, BigDecimal.ROUND_HALF_UP);
        }

        return price;
    }

    /**
     * Applies only with matrix_use_outprice on, to a domain whose begin plus in quantity is zero.
     * With a positive out price, it becomes one unit of begin stock costed at that price, with no
     * transfers or other input. Otherwise the domain is marked for removal.
     */
    private void dealNoBeginNoIn(List<Integer> noInPutIndex, int index, String currDomainId) {
        if (!matrixUseOutPrice) {
            return;
        }

        BigDecimal inQty = getBigDecimal(inQtys, currDomainId);
        BigDecimal beginQty = getBigDecimal(beginQtys, currDomainId);
        if (inQty.add(beginQty).compareTo(BigDecimal.ZERO) == 0) {

            BigDecimal outPrice = getBigDecimal(domainIdOutPriceMap, currDomainId);
            if (outPrice.compareTo(BigDecimal.ZERO) > 0) {
                beginCosts.put(currDomainId, BigDecimal.ONE.multiply(outPrice));
                beginQtys.put(currDomainId, BigDecimal.ONE);
                fixedInCosts.put(currDomainId, BigDecimal.ZERO);
                for (String srcDomainId : domainIds) {
                    String transKey = srcDomainId + "_" + currDomainId;
                    transInQtys.put(transKey, BigDecimal.ZERO);
                }
                inQtys.put(currDomainId, BigDecimal.ZERO);
            } else {
                noInPutIndex.add(index);
            }
        }
    }

    /**
     * Flags a domain whose out quantity is zero or consists entirely of fixed output. With
     * matrix_change_one on, its out quantity becomes one and its fixed and transfer outputs are
     * cleared, so it stays in the system. The index is recorded either way and reaches MatrixInfo.
     */
    private void dealNotDomainOut(List<Integer> noOutPutIndex, int index, String currDomainId) {
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        BigDecimal fixedOutQty = getBigDecimal(fixedOutQtys, currDomainId);
        boolean realOutQtyZero = outQty.compareTo(fixedOutQty) == 0;
        if (BigDecimal.ZERO.compareTo(outQty) == 0 || realOutQtyZero) {
            noOutPutIndex.add(index);
            if (matrixChangeOne) {
                outQtys.put(currDomainId, BigDecimal.ONE);
                fixedOutCosts.put(currDomainId, BigDecimal.ZERO);
                fixedOutQtys.put(currDomainId, BigDecimal.ZERO);
                destDomainTransOutQtyMap.put(currDomainId, BigDecimal.ZERO);
                for (String srcDomainId : domainIds) {
                    String transKey = srcDomainId + "_" + currDomainId;
                    transOutQtys.put(transKey, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Row index is the destination domain and column index the source domain, both in domainIds
     * order. Every coefficient reads the maps as already adjusted by the flagging helpers.
     */
    private void buildMatrix(int domainSize, BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        for (int index = 0; index < domainSize; index++) {
            String currDomainId = domainIds.get(index);

            int secdIndex = 0;
            for (String srcDomainId : domainIds) {
                if (currDomainId.equals(srcDomainId)) {
                    variableCoef[index][secdIndex] = getSelfCoefVal(currDomainId, transInQtys, beginQtys, inQtys, outQtys, fixedOutQtys, transOutQtys, destDomainTransOutQtyMap);
                } else {
                    variableCoef[index][secdIndex] = getOtherDomainCoefVal(currDomainId, srcDomainId, transInQtys, outQtys, transOutQtys, beginQtys, inQtys);
                }
                secdIndex++;
            }
        }

        for (int index = 0; index < domainSize; index++) {
            String currDomainId = domainIds.get(index);
            constantCoef[index] = getConstantCoefVal(currDomainId, inQtys, outQtys, beginQtys, fixedInCosts, fixedOutCosts, beginCosts);
        }
    }

    /**
     * Passes the map references as they stand after the adjustments in dealMatrix, not the values
     * as first collected.
     */
    private void setCommonMatrixInfo(MatrixInfo matrixInfo) {
        matrixInfo.setSubelementId(subElementId);
        matrixInfo.setDomainIds(domainIds);

        matrixInfo.setTransInQtys(transInQtys);

        matrixInfo.setBeginQtys(beginQtys);
        matrixInfo.setInQtys(inQtys);
        matrixInfo.setOutQtys(outQtys);
        matrixInfo.setFixedOutQtys(fixedOutQtys);

        matrixInfo.setTransOutQtys(transOutQtys);
        matrixInfo.setDestDomainTransOutQtyMap(destDomainTransOutQtyMap);

        matrixInfo.setFixedInCosts(fixedInCosts);
        matrixInfo.setFixedOutCosts(fixedOutCosts);

        matrixInfo.setBeginCosts(beginCosts);
    }

    /**
     * The same map that dealMatrix returns; it is empty until dealMatrix has run.
     */
    public Map<String, Object[]> getResult(){
        return this.domainIdResultMap;
    }
}
