/*
 * Assembles diagnostic text dumps of a multi-domain matrix solve and hands them to
 * CalLogManager.error under the category "D". Output happens only when the "matrix_log" parameter
 * is true. The constructor reads the "matrix_domainid_log" selector and a timestamp once, so every
 * line written by one instance carries the same time prefix, followed by the domain id and the
 * subelement id. logBeforeResolve dumps coefficients for the domains kept in the solve.
 * logDetailInfo dumps per-domain quantity and cost maps, then the solve result, the domain prices
 * and the exception message. Both public methods catch any Throwable and send it to the class
 * logger, so a failure while logging does not reach the caller.
 */
package kd.fi.calx.algox.matrix.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CalLogManager;
import kd.fi.calx.algox.matrix.obj.MatrixInfo;
import kd.fi.calx.algox.util.JsonUtils;

public class MatrixLogUtils {
    private static final Log logger = LogFactory.getLog(MatrixLogUtils.class);


    /**
     * 计算公共信息
     */
    private final CommonInfo commonInfo;


    /**
     * 多空间域求解结果记录
     */
    private final MatrixInfo matrixInfo;

    /**
     * Receives each fully assembled dump as a single message.
     */
    private CalLogManager calLogManager = new CalLogManager();

    /**
     * 日志记录的成本域
     */
    private final String logDomainId;

    /**
     * Numeric timestamp read once at construction; it is the first element of every log tag this
     * instance builds.
     */
    private final long time;


    public MatrixLogUtils(CommonInfo commonInfo,
                          MatrixInfo matrixInfo) {
        this.commonInfo = commonInfo;
        this.matrixInfo = matrixInfo;
        // The domain selector: "all" selects every domain, and any other non-empty value selects
        // the single domain with that id.
        this.logDomainId = (String) this.commonInfo.getParamCache()
                .getParamValue("matrix_domainid_log");
        time = TimeServiceHelper.now().getTime();
    }

    public void logBeforeResolve() {
        try {
            doLogBeforeResolve();
        } catch (Throwable e) {
            logger.error("MatrixLogUtils-logBeforeResolve", e);
        }
    }

    private void doLogBeforeResolve() {
        List<String> domainIds = matrixInfo.getDomainIds();
        int domainSize = domainIds.size();
        BigDecimal[] constantCoef = matrixInfo.getConstantCoef();
        BigDecimal[][] variableCoef = matrixInfo.getVariableCoef();
        List<Integer> noInPutIndex = matrixInfo.getNoInPutIndex();
        List<Integer> noOutPutIndex = matrixInfo.getNoOutPutIndex();
        // Both flags are unboxed further down, so a missing parameter throws there and the wrapper
        // logs it. matrix_change_one is read only when the index is in the no-output list, because
        // && short-circuits.
        Boolean isLog = (Boolean) commonInfo.getParamCache()
                .getParamValue("matrix_log");
        Boolean matrixChangeOne = (Boolean) commonInfo.getParamCache()
                .getParamValue("matrix_change_one");
        if (isLog) {
            // The %s is the domain slot. With time 1000 and subelement 42, domain "D1" yields
            // "1000-D1--42-".
            String logTag = time + "-%s--" + matrixInfo.getSubelementId() + "-";
            String logDomainId = (String) commonInfo.getParamCache()
                    .getParamValue("matrix_domainid_log");
            StringBuilder rowStr = new StringBuilder();
            List<String> realDoMainIds = new ArrayList<>(16);
            for (int index = 0; index < domainSize; index++) {
                String currDomainId = domainIds.get(index);
                // A domain is dropped from the coefficient dump when it has no input, or has no
                // output while matrix_change_one is false. Each dropped domain gets one line
                // showing both flags.
                boolean removeNoOut = noOutPutIndex.contains(index) && !matrixChangeOne;
                boolean removeNoIn = noInPutIndex.contains(index);
                if (!removeNoOut && !removeNoIn) {
                    realDoMainIds.add(currDomainId);
                } else {
                    String newLogTag = String.format(logTag, currDomainId);
                    rowStr.append(newLogTag)
                            .append("-DealMatrixFunction-before-removeNoOut==>")
                            .append(removeNoOut);
                    rowStr.append("-removeNoIn==>").append(removeNoIn).append("\r\n");
                }
            }
            // Coefficients are indexed by position in the retained list, not by the original
            // domain index. For example, with domains [A,B,C] where B has no input, C is paired
            // with constantCoef[1] and variableCoef[1]. The arrays must therefore have an entry
            // for each retained domain that gets logged.
            for (int index = 0; index < realDoMainIds.size(); index++) {
                String currDomainId = realDoMainIds.get(index);
                // Here "all" is matched case-sensitively, while getLogDetailInfo ignores case.
                if ("all".equals(logDomainId) || currDomainId.equals(logDomainId)) {
                    String newLogTag = String.format(logTag, currDomainId);
                    rowStr.append(newLogTag)
                            .append("-DealMatrixFunction-before-constantCoef==>");
                    rowStr.append(JsonUtils.objToJson(constantCoef[index])).append("\r\n");
                    rowStr.append(newLogTag)
                            .append("-DealMatrixFunction-before-variableCoef==>");
                    rowStr.append(JsonUtils.objToJson(variableCoef[index])).append("\r\n");
                    rowStr.append(newLogTag)
                            .append("-DealMatrixFunction-before-index==>")
                            .append(index)
                            .append("\r\n");
                }
            }

            // The title counts all domains, including the dropped ones.
            calLogManager.error(rowStr.toString(), "logBeforeResolve-" + domainSize, "D");
        }
    }

    public void logDetailInfo() {
        try {
            doLogDetailInfo();
        } catch (Throwable e) {
            logger.error("MatrixLogUtils-logDetailInfo", e);
        }
    }

    private void doLogDetailInfo() {
        Boolean isLog = (Boolean) commonInfo.getParamCache()
                .getParamValue("matrix_log");
        BigDecimal[] constantCoef = matrixInfo.getConstantCoef();
        Long subelementId = matrixInfo.getSubelementId();
        // A full dump is produced only when there is at least one constant coefficient. If there
        // are none but an exception message exists, only that message and the comma-joined domain
        // ids are logged.
        boolean isLogDetail = isLog && constantCoef.length > 0;
        if (isLogDetail) {
            String logTag = time + "-%s--" + subelementId + "-";
            StringBuilder allInfoSb = new StringBuilder();
            List<String> domainIds = matrixInfo.getDomainIds();
            getLogDetailInfo(allInfoSb,
                matrixInfo.getTransInQtys(),
                domainIds,
                logTag,
                "transInQtys");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getBeginQtys(),
                domainIds,
                logTag,
                "beginQtys");
            getLogDetailInfo(allInfoSb, matrixInfo.getInQtys(), domainIds, logTag, "inQtys");
            getLogDetailInfo(allInfoSb, matrixInfo.getOutQtys(), domainIds, logTag, "outQtys");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getFixedOutQtys(),
                domainIds,
                logTag,
                "fixedOutQtys");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getTransOutQtys(),
                domainIds,
                logTag,
                "transOutQtys");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getDestDomainTransOutQtyMap(),
                domainIds,
                logTag,
                "destDomainTransOutQtyMap");

            getLogDetailInfo(allInfoSb,
                matrixInfo.getFixedInCosts(),
                domainIds,
                logTag,
                "fixedInCosts");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getFixedOutCosts(),
                domainIds,
                logTag,
                "fixedOutCosts");
            getLogDetailInfo(allInfoSb,
                matrixInfo.getBeginCosts(),
                domainIds,
                logTag,
                "beginCosts");
            String resultInfo = String.format("ResolveResult==>%s",
                JsonUtils.objToJson(matrixInfo.getResolveResult()));
            String domainPriceInfo = String.format("DomainPrice==>%s",
                JsonUtils.objToJson(matrixInfo.getDomainPriceMap()));
            allInfoSb.append(resultInfo).append("\r\n");
            allInfoSb.append(domainPriceInfo).append("\r\n");
            allInfoSb.append(matrixInfo.getExMsg()).append("\r\n");
            // A non-empty exception message marks the title. For example, 3 coefficients plus an
            // error gives "logDetailInfo-3-error".
            String errorPre = matrixInfo.getExMsg().isEmpty() ? "" : "error";
            calLogManager.error(allInfoSb.toString(),
                "logDetailInfo-" + constantCoef.length + "-" + errorPre,
                "D");
        } else if (isLog && !matrixInfo.getExMsg().isEmpty()) {
            String domainIds = String.join(",", matrixInfo.getDomainIds().toArray(new String[0]));
            calLogManager.error(matrixInfo.getExMsg() + "\r\n" + domainIds,
                "logDetailInfo-error",
                "D");
        }
    }

    /**
     * 输出日志
     *
     * @param allInfoSb   StringBuilder
     * @param propValueMap 属性值
     */
    private void getLogDetailInfo(StringBuilder allInfoSb, Map<Object, BigDecimal> propValueMap,
                                  List<String> domainIds, String logTag, String prop) {
        // "all" is matched ignoring case. It produces one line per domain, even when the filtered
        // map is empty and prints as "{}". Keys are cast to String, and a key belongs to a domain
        // when it ends with that domain's id.
        if ("all".equalsIgnoreCase(logDomainId)) {
            for (String domainId : domainIds) {
                String newLogTag = String.format(logTag, domainId);
                Map<String, BigDecimal> keyValueMap = new HashMap<>(16);
                for (Map.Entry<Object, BigDecimal> entry : propValueMap.entrySet()) {
                    String key = (String) entry.getKey();
                    BigDecimal value = entry.getValue();
                    // compareTo is used instead of equals, so scaled zeros such as 0.00 are also
                    // dropped. A null value would throw here.
                    if (key.endsWith(domainId) && value.compareTo(BigDecimal.ZERO) != 0) {
                        keyValueMap.put(key, value);
                    }
                }
                // By this point the tag is already formatted, so the only placeholder left is the
                // %s that receives the JSON.
                String logInfo = String.format(
                    newLogTag + "-DealMatrixFunction-detail-" + prop + "==>%s",
                    JsonUtils.objToJson(keyValueMap));
                allInfoSb.append(logInfo).append("\r\n");
            }
        } else if (StringUtils.isNotEmpty(logDomainId)) {
            String newLogTag = String.format(logTag, logDomainId);
            Map<String, BigDecimal> keyValueMap = new HashMap<>(16);
            for (Map.Entry<Object, BigDecimal> entry : propValueMap.entrySet()) {
                String key = (String) entry.getKey();
                BigDecimal value = entry.getValue();
                if (key.endsWith(logDomainId) && value.compareTo(BigDecimal.ZERO) != 0) {
                    keyValueMap.put(key, value);
                }
            }
            logger.info(newLogTag + "-DealMatrixFunction-detail-" + prop + "==>{}", keyValueMap);
            String logInfo = String.format(
                newLogTag + "-DealMatrixFunction-detail-" + prop + "==>%s",
                JsonUtils.objToJson(keyValueMap));
            allInfoSb.append(logInfo).append("\r\n");
        }
    }
}
