/*
 * Holds the pieces of one bill being assembled: a head key, two header rows as object arrays,
 * entry and detail rows kept in maps by string key, and sequence counters for entries and for each
 * detail group. The instance initializer creates empty maps and starts entrySeq at 0, so a fresh
 * instance never returns null from the map or counter getters unless a setter has stored null.
 */
package kd.fi.calx.algox.diff.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CostAdjustBillModel implements Serializable {
    private String headKey = "";
    private Object[] headers;
    private Object[] headers_l;
    private Map<String, Object[]> entrys;
    private Map<String, Object[]> details;
    private Integer entrySeq;
    private Map<String, Integer> detailSeqs;

    {
        entrys = new HashMap(16);
        details = new HashMap(16);
        entrySeq = 0;
        detailSeqs = new HashMap(16);
    }

    public String getHeadKey() {
        return headKey;
    }

    public void setHeadKey(String headKey) {
        this.headKey = headKey;
    }

    public Object[] getHeaders() {
        return headers;
    }

    public void setHeaders(Object[] headers) {
        this.headers = headers;
    }

    public Object[] getHeaders_l() {
        return headers_l;
    }

    public void setHeaders_l(Object[] headers_l) {
        this.headers_l = headers_l;
    }

    /**
     * Returns the live map, not a copy, so callers that put into it change this model directly.
     */
    public Map<String, Object[]> getEntrys() {
        return entrys;
    }

    public void setEntrys(Map<String, Object[]> entrys) {
        this.entrys = entrys;
    }

    public Map<String, Object[]> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object[]> details) {
        this.details = details;
    }

    public Integer getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(Integer entrySeq) {
        this.entrySeq = entrySeq;
    }

    public Map<String, Integer> getDetailSeqs() {
        return detailSeqs;
    }

    public void setDetailSeqs(Map<String, Integer> detailSeqs) {
        this.detailSeqs = detailSeqs;
    }
}
