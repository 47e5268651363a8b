/*
 * Bundles seven maps of decimal figures keyed by string into one serializable parameter object
 * that can be passed around as a unit. All seven are supplied together through the constructor,
 * each can be replaced later through its setter, and every getter hands back the stored map
 * itself. One map nests a second level of string-keyed decimals inside each entry.
 */
package kd.fi.calx.algox.diff.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class DealGenDiffParamService implements Serializable {
    private Map<String, BigDecimal> periodOutputQtyMap;
    private Map<String, BigDecimal> periodFixedOutputQtyMap;
    /**
     * The only two-level map here: each outer key leads to its own map of decimal quantities, so a
     * lookup needs both keys and the inner map can be absent for an outer key.
     */
    private Map<String, Map<String, BigDecimal>> transInQtyWithDmMap;
    private Map<String, BigDecimal> periodIntputQtyMap;
    private Map<String, BigDecimal> crossPeriodOutputDiffMap;
    private Map<String, BigDecimal> periodInputDiffMap;
    private Map<String, BigDecimal> periodBeginDiffMap;

    /**
     * Stores each argument reference as given, with no null check and no copy, so later changes
     * the caller makes to these maps show up here and the reverse. Because the class is
     * Serializable, serializing an instance only succeeds if every map passed in, and its
     * contents, are serializable as well.
     */
    public DealGenDiffParamService(Map<String, BigDecimal> periodOutputQtyMap,
                                   Map<String, BigDecimal> periodFixedOutputQtyMap,
                                   Map<String, Map<String, BigDecimal>> transInQtyWithDmMap,
                                   Map<String, BigDecimal> periodIntputQtyMap,
                                   Map<String, BigDecimal> crossPeriodOutputDiffMap,
                                   Map<String, BigDecimal> periodInputDiffMap,
                                   Map<String, BigDecimal> periodBeginDiffMap) {
        this.periodOutputQtyMap = periodOutputQtyMap;
        this.periodFixedOutputQtyMap = periodFixedOutputQtyMap;
        this.transInQtyWithDmMap = transInQtyWithDmMap;
        this.periodIntputQtyMap = periodIntputQtyMap;
        this.crossPeriodOutputDiffMap = crossPeriodOutputDiffMap;
        this.periodInputDiffMap = periodInputDiffMap;
        this.periodBeginDiffMap = periodBeginDiffMap;
    }

    /**
     * Returns the stored reference, which is null if null was passed to the constructor or setter.
     */
    public Map<String, BigDecimal> getPeriodOutputQtyMap() {
        return periodOutputQtyMap;
    }

    public void setPeriodOutputQtyMap(Map<String, BigDecimal> periodOutputQtyMap) {
        this.periodOutputQtyMap = periodOutputQtyMap;
    }

    public Map<String, BigDecimal> getPeriodFixedOutputQtyMap() {
        return periodFixedOutputQtyMap;
    }

    public void setPeriodFixedOutputQtyMap(Map<String, BigDecimal> periodFixedOutputQtyMap) {
        this.periodFixedOutputQtyMap = periodFixedOutputQtyMap;
    }

    public Map<String, Map<String, BigDecimal>> getTransInQtyWithDmMap() {
        return transInQtyWithDmMap;
    }

    public void setTransInQtyWithDmMap(Map<String, Map<String, BigDecimal>> transInQtyWithDmMap) {
        this.transInQtyWithDmMap = transInQtyWithDmMap;
    }

    public Map<String, BigDecimal> getPeriodIntputQtyMap() {
        return periodIntputQtyMap;
    }

    public void setPeriodIntputQtyMap(Map<String, BigDecimal> periodIntputQtyMap) {
        this.periodIntputQtyMap = periodIntputQtyMap;
    }

    public Map<String, BigDecimal> getCrossPeriodOutputDiffMap() {
        return crossPeriodOutputDiffMap;
    }

    public void setCrossPeriodOutputDiffMap(Map<String, BigDecimal> crossPeriodOutputDiffMap) {
        this.crossPeriodOutputDiffMap = crossPeriodOutputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodInputDiffMap() {
        return periodInputDiffMap;
    }

    public void setPeriodInputDiffMap(Map<String, BigDecimal> periodInputDiffMap) {
        this.periodInputDiffMap = periodInputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodBeginDiffMap() {
        return periodBeginDiffMap;
    }

    public void setPeriodBeginDiffMap(Map<String, BigDecimal> periodBeginDiffMap) {
        this.periodBeginDiffMap = periodBeginDiffMap;
    }
}
