/*
 * Computes, for each group of rows passed to reduce, the tail left between the incoming difference
 * columns (ddiff*) and the outgoing ones (outddiff*), and emits at most one correction row for it.
 * reduce keeps only rows with a zero balance quantity. It sums their outgoing columns in total and
 * per cost subelement, and takes the incoming columns once per subelement, from the first row seen
 * for it. When the incoming and outgoing totals differ, the gap is added to a copy of the eligible
 * row with the largest absolute outdiff. getNewSubEntity, getIndex and setValue then rewrite that
 * row's JSON sub entry so each subelement line also carries its own share of the gap.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;

/**
 * Reducer over one group of rows per reduce call; the grouping itself is set by whoever runs the
 * function, and each call collects either one row or none.
 */
public class DealTotalTailDiffFunction extends  DealBaseFunction {

    /**
     * Receives the info messages for a blank sub entry and for a sub entry that cannot be
     * rewritten.
     */
    private static final Log logger = LogFactory.getLog(DealTotalTailDiffFunction.class);

    /**
     * The input meta and allocation parameter go to the parent, which supplies the rowMeta used
     * for every field lookup in reduce; the third parent argument is passed as null.
     */
    public DealTotalTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam, RowMeta resultRowMeta) {
        super(rowMeta, allocParam, null, resultRowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Builds a new 19-column meta on each call; positions 0 to 18 here are exactly the
        // positions reduce writes into resultRowX, so adding or reordering a field means changing
        // the default array and every set index in reduce as well.
        Field costaccountid = new Field("costaccountid", DataType.LongType);
        Field bookdate = new Field("bookdate", DataType.DateType);
        Field mod = new Field("mod", DataType.LongType);
        Field entryid = new Field("entryid", DataType.LongType);
        Field taildiff_g = new Field("taildiff_g", DataType.BigDecimalType);
        Field taildiff_h = new Field("taildiff_h", DataType.BigDecimalType);
        Field taildiff_k = new Field("taildiff_k", DataType.BigDecimalType);
        Field taildiff_m = new Field("taildiff_m", DataType.BigDecimalType);
        Field taildiff_p = new Field("taildiff_p", DataType.BigDecimalType);
        Field taildiff_q = new Field("taildiff_q", DataType.BigDecimalType);
        Field taildiff_r = new Field("taildiff_r", DataType.BigDecimalType);
        Field taildiff_s = new Field("taildiff_s", DataType.BigDecimalType);
        Field taildiff_t = new Field("taildiff_t", DataType.BigDecimalType);
        Field taildiff_c = new Field("taildiff_c", DataType.BigDecimalType);
        Field taildiff_w = new Field("taildiff_w", DataType.BigDecimalType);
        Field taildiff_x = new Field("taildiff_x", DataType.BigDecimalType);
        Field taildiff_y = new Field("taildiff_y", DataType.BigDecimalType);
        Field taildiff = new Field("taildiff", DataType.BigDecimalType);
        Field subentryentity = new Field("subentryentity", DataType.StringType);

        return new RowMeta(costaccountid, bookdate, mod, entryid, taildiff_g, taildiff_h, taildiff_k, taildiff_m, taildiff_p, taildiff_q,
                taildiff_r, taildiff_s, taildiff_t, taildiff_c, taildiff_w, taildiff_x, taildiff_y, taildiff, subentryentity);
    }

    /**
     * Single pass over the group. It picks the target row, accumulates the outgoing and incoming
     * sums, and fills the two per-subelement maps. After the loop it compares the sums, applies
     * the gap, and rewrites the sub entry; nothing is collected when the totals already match.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        Iterator<RowX> it = rows.iterator();
        // Outgoing sums, one per column, taken over every row that passes the balance filter.
        BigDecimal  totaldiff_g = BigDecimal.ZERO;
        BigDecimal  totaldiff_h = BigDecimal.ZERO;
        BigDecimal  totaldiff_k = BigDecimal.ZERO;
        BigDecimal  totaldiff_m = BigDecimal.ZERO;
        BigDecimal  totaldiff_p = BigDecimal.ZERO;
        BigDecimal  totaldiff_q = BigDecimal.ZERO;
        BigDecimal  totaldiff_r = BigDecimal.ZERO;
        BigDecimal  totaldiff_s = BigDecimal.ZERO;
        BigDecimal  totaldiff_t = BigDecimal.ZERO;
        BigDecimal  totaldiff_c = BigDecimal.ZERO;
        BigDecimal  totaldiff_w = BigDecimal.ZERO;
        BigDecimal  totaldiff_x = BigDecimal.ZERO;
        BigDecimal  totaldiff_y = BigDecimal.ZERO;
        BigDecimal  totaldiff = BigDecimal.ZERO;
        // Incoming sums, one per column, fed only by the first row of each subelement.
        BigDecimal  intotaldiff_g = BigDecimal.ZERO;
        BigDecimal  intotaldiff_h = BigDecimal.ZERO;
        BigDecimal  intotaldiff_k = BigDecimal.ZERO;
        BigDecimal  intotaldiff_m = BigDecimal.ZERO;
        BigDecimal  intotaldiff_p = BigDecimal.ZERO;
        BigDecimal  intotaldiff_q = BigDecimal.ZERO;
        BigDecimal  intotaldiff_r = BigDecimal.ZERO;
        BigDecimal  intotaldiff_s = BigDecimal.ZERO;
        BigDecimal  intotaldiff_t = BigDecimal.ZERO;
        BigDecimal  intotaldiff_c = BigDecimal.ZERO;
        BigDecimal  intotaldiff_w = BigDecimal.ZERO;
        BigDecimal  intotaldiff_x = BigDecimal.ZERO;
        BigDecimal  intotaldiff_y = BigDecimal.ZERO;
        BigDecimal  intotaldiff = BigDecimal.ZERO;

        // Both maps are keyed by costsubelement id; each inner map holds the fourteen keys ddiff_g
        // through ddiff_y plus ddiff, which setValue later reads by the same names.
        Map<Long, Map<String, BigDecimal>> subelementInTotaldiff = new HashMap<>(16);
        Map<Long, Map<String, BigDecimal>> subelementOutTotaldiff = new HashMap<>(16);

        // Starts at zero and is compared with a strict greater-than. A row whose outdiff is zero
        // can therefore never be chosen, and on equal absolute values the earlier row stays
        // selected.
        BigDecimal maxdiff = BigDecimal.ZERO;

        // Defaults line up with getResultRowMeta. If no row passes the selection test, the output
        // keeps account 0, the current date and a single-space sub entry.
        RowX resultRowX = new RowX(new Object[]{0L, new Date(), 0L, 0L, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, " "});

        // Subelements whose incoming values have already been added into the intotaldiff sums.
        Set<Long> isCollectSubEles = new HashSet<>();

        while (it.hasNext()) {
            RowX row = it.next();
            BigDecimal balQty = row.getBigDecimal(rowMeta.getFieldIndex("balqty"));
            // only rows whose balance quantity is exactly zero take part
            if (balQty == null) {
                continue;
            }
            // compareTo rather than equals, so a balance of 0.00 counts as zero just like 0.
            if (balQty != null && !(balQty == null || BigDecimal.ZERO.compareTo(balQty) == 0)) {
                continue;
            }

            Long subelementId = row.getLong(rowMeta.getFieldIndex("costsubelement"));

            // outdiff is used only to choose the target row; the sums below use the outddiff
            // columns.
            BigDecimal currDiff = row.getBigDecimal(rowMeta.getFieldIndex("outdiff"));

            // The row qualifies only if its createtype is W, it has no gcostrecordentryid, and its
            // absolute outdiff beats every earlier candidate. For example, outdiffs of -40, 25 and
            // 40 in that order keep the -40 row.
            if (currDiff.abs().compareTo(maxdiff) > 0
                    && "W".equals(row.getString(rowMeta.getFieldIndex("createtype")))
                    && row.get(rowMeta.getFieldIndex("gcostrecordentryid")) == null) {
                resultRowX.set(0, row.getLong(rowMeta.getFieldIndex("costaccount")));
                resultRowX.set(1, row.getDate(rowMeta.getFieldIndex("bizdate")));
                // Last decimal digit of the entry id, for example 4500123 gives 3; Java's % keeps
                // the sign of the dividend, so a negative id would give a value from -9 to 0.
                resultRowX.set(2, row.getLong(rowMeta.getFieldIndex("entryid")) % 10);
                resultRowX.set(3, row.getLong(rowMeta.getFieldIndex("entryid")));
                resultRowX.set(4, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_g")));
                resultRowX.set(5, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_h")));
                resultRowX.set(6, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_k")));
                resultRowX.set(7, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_m")));
                resultRowX.set(8, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_p")));
                resultRowX.set(9, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_q")));
                resultRowX.set(10, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_r")));
                resultRowX.set(11, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_s")));
                resultRowX.set(12, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_t")));
                resultRowX.set(13, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_c")));
                resultRowX.set(14, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_w")));
                resultRowX.set(15, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_x")));
                resultRowX.set(16, row.getBigDecimal(rowMeta.getFieldIndex("outdiff_y")));
                resultRowX.set(17, row.getBigDecimal(rowMeta.getFieldIndex("outdiff")));
                // The raw JSON sub entry of the chosen row; getNewSubEntity rewrites it later.
                resultRowX.set(18, row.getString(rowMeta.getFieldIndex("subentryentity")));

                maxdiff = currDiff.abs();
            }

            // Every remaining row adds here, whether or not it was chosen as the target, so the
            // out-side total covers the whole group.
            totaldiff_g = totaldiff_g.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_g")));
            totaldiff_h = totaldiff_h.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_h")));
            totaldiff_k = totaldiff_k.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_k")));
            totaldiff_m = totaldiff_m.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_m")));
            totaldiff_p = totaldiff_p.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_p")));
            totaldiff_q = totaldiff_q.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_q")));
            totaldiff_r = totaldiff_r.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_r")));
            totaldiff_s = totaldiff_s.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_s")));
            totaldiff_t = totaldiff_t.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_t")));
            totaldiff_c = totaldiff_c.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_c")));
            totaldiff_w = totaldiff_w.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_w")));
            totaldiff_x = totaldiff_x.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_x")));
            totaldiff_y = totaldiff_y.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_y")));
            totaldiff = totaldiff.add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff")));

            // Running out-side sums per subelement. The first row for a subelement seeds the map
            // with its own values, and later rows add to each key.
            if (subelementOutTotaldiff.containsKey(subelementId)) {
                Map<String, BigDecimal> subelementDetailMap = subelementOutTotaldiff.get(subelementId);
                subelementDetailMap.put("ddiff_g", subelementDetailMap.get("ddiff_g").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_g"))));
                subelementDetailMap.put("ddiff_h", subelementDetailMap.get("ddiff_h").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_h"))));
                subelementDetailMap.put("ddiff_k", subelementDetailMap.get("ddiff_k").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_k"))));
                subelementDetailMap.put("ddiff_m", subelementDetailMap.get("ddiff_m").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_m"))));
                subelementDetailMap.put("ddiff_p", subelementDetailMap.get("ddiff_p").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_p"))));
                subelementDetailMap.put("ddiff_q", subelementDetailMap.get("ddiff_q").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_q"))));
                subelementDetailMap.put("ddiff_r", subelementDetailMap.get("ddiff_r").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_r"))));
                subelementDetailMap.put("ddiff_s", subelementDetailMap.get("ddiff_s").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_s"))));
                subelementDetailMap.put("ddiff_t", subelementDetailMap.get("ddiff_t").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_t"))));
                subelementDetailMap.put("ddiff_c", subelementDetailMap.get("ddiff_c").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_c"))));
                subelementDetailMap.put("ddiff_w", subelementDetailMap.get("ddiff_w").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_w"))));
                subelementDetailMap.put("ddiff_x", subelementDetailMap.get("ddiff_x").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_x"))));
                subelementDetailMap.put("ddiff_y", subelementDetailMap.get("ddiff_y").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff_y"))));
                subelementDetailMap.put("ddiff", subelementDetailMap.get("ddiff").add(row.getBigDecimal(rowMeta.getFieldIndex("outddiff"))));

            } else {
                Map<String, BigDecimal> subelementDetailMap = new HashMap<>(16);
                subelementDetailMap.put("ddiff_g", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_g")));
                subelementDetailMap.put("ddiff_h", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_h")));
                subelementDetailMap.put("ddiff_k", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_k")));
                subelementDetailMap.put("ddiff_m", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_m")));
                subelementDetailMap.put("ddiff_p", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_p")));
                subelementDetailMap.put("ddiff_q", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_q")));
                subelementDetailMap.put("ddiff_r", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_r")));
                subelementDetailMap.put("ddiff_s", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_s")));
                subelementDetailMap.put("ddiff_t", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_t")));
                subelementDetailMap.put("ddiff_c", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_c")));
                subelementDetailMap.put("ddiff_w", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_w")));
                subelementDetailMap.put("ddiff_x", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_x")));
                subelementDetailMap.put("ddiff_y", row.getBigDecimal(rowMeta.getFieldIndex("outddiff_y")));
                subelementDetailMap.put("ddiff", row.getBigDecimal(rowMeta.getFieldIndex("outddiff")));
                subelementOutTotaldiff.put(subelementId, subelementDetailMap);
            }

            // the in-side difference is counted once per subelement
            if (isCollectSubEles.add(subelementId)) {
                intotaldiff_g = intotaldiff_g.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_g")));
                intotaldiff_h = intotaldiff_h.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_h")));
                intotaldiff_k = intotaldiff_k.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_k")));
                intotaldiff_m = intotaldiff_m.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_m")));
                intotaldiff_p = intotaldiff_p.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_p")));
                intotaldiff_q = intotaldiff_q.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_q")));
                intotaldiff_r = intotaldiff_r.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_r")));
                intotaldiff_s = intotaldiff_s.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_s")));
                intotaldiff_t = intotaldiff_t.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_t")));
                intotaldiff_c = intotaldiff_c.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_c")));
                intotaldiff_w = intotaldiff_w.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_w")));
                intotaldiff_x = intotaldiff_x.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_x")));
                intotaldiff_y = intotaldiff_y.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff_y")));
                intotaldiff = intotaldiff.add(row.getBigDecimal(rowMeta.getFieldIndex("ddiff")));
            }

            // Records the same first-row incoming values per subelement. The sum over this map's
            // entries therefore equals the intotaldiff sums.
            if (!subelementInTotaldiff.containsKey(subelementId)) {
                Map<String, BigDecimal> subelementInDiffMap = new HashMap<>(16);
                subelementInDiffMap.put("ddiff_g", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_g")));
                subelementInDiffMap.put("ddiff_h", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_h")));
                subelementInDiffMap.put("ddiff_k", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_k")));
                subelementInDiffMap.put("ddiff_m", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_m")));
                subelementInDiffMap.put("ddiff_p", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_p")));
                subelementInDiffMap.put("ddiff_q", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_q")));
                subelementInDiffMap.put("ddiff_r", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_r")));
                subelementInDiffMap.put("ddiff_s", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_s")));
                subelementInDiffMap.put("ddiff_t", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_t")));
                subelementInDiffMap.put("ddiff_c", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_c")));
                subelementInDiffMap.put("ddiff_w", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_w")));
                subelementInDiffMap.put("ddiff_x", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_x")));
                subelementInDiffMap.put("ddiff_y", row.getBigDecimal(rowMeta.getFieldIndex("ddiff_y")));
                subelementInDiffMap.put("ddiff", row.getBigDecimal(rowMeta.getFieldIndex("ddiff")));
                subelementInTotaldiff.put(subelementId, subelementInDiffMap);
            }

        }

        // Only the overall column decides. compareTo ignores scale, so 1.0 and 1.00 count as
        // equal. Example: subelement A with rows (ddiff 60, outddiff 40) and (ddiff 60, outddiff
        // 19.99), plus B with (ddiff 40, outddiff 40), gives in 100 against out 99.99 and a gap of
        // 0.01. If the totals match, no row is emitted even when a single lettered column differs.
        if (intotaldiff.compareTo(totaldiff) != 0) {
            // The gap is added to the chosen row's own outgoing values, so with an outdiff of -40
            // and a gap of 0.01 the emitted taildiff is -39.99. Each lettered column gets its own
            // gap the same way.
            resultRowX.set(4, resultRowX.getBigDecimal(4).add(intotaldiff_g.subtract(totaldiff_g)));
            resultRowX.set(5, resultRowX.getBigDecimal(5).add(intotaldiff_h.subtract(totaldiff_h)));
            resultRowX.set(6, resultRowX.getBigDecimal(6).add(intotaldiff_k.subtract(totaldiff_k)));
            resultRowX.set(7, resultRowX.getBigDecimal(7).add(intotaldiff_m.subtract(totaldiff_m)));
            resultRowX.set(8, resultRowX.getBigDecimal(8).add(intotaldiff_p.subtract(totaldiff_p)));
            resultRowX.set(9, resultRowX.getBigDecimal(9).add(intotaldiff_q.subtract(totaldiff_q)));
            resultRowX.set(10, resultRowX.getBigDecimal(10).add(intotaldiff_r.subtract(totaldiff_r)));
            resultRowX.set(11, resultRowX.getBigDecimal(11).add(intotaldiff_s.subtract(totaldiff_s)));
            resultRowX.set(12, resultRowX.getBigDecimal(12).add(intotaldiff_t.subtract(totaldiff_t)));
            resultRowX.set(13, resultRowX.getBigDecimal(13).add(intotaldiff_c.subtract(totaldiff_c)));
            resultRowX.set(14, resultRowX.getBigDecimal(14).add(intotaldiff_w.subtract(totaldiff_w)));
            resultRowX.set(15, resultRowX.getBigDecimal(15).add(intotaldiff_x.subtract(totaldiff_x)));
            resultRowX.set(16, resultRowX.getBigDecimal(16).add(intotaldiff_y.subtract(totaldiff_y)));
            resultRowX.set(17, resultRowX.getBigDecimal(17).add(intotaldiff.subtract(totaldiff)));

            // A blank sub entry is only logged here; the string still goes to getNewSubEntity,
            // which decides whether anything is emitted.
            String subentityStr = resultRowX.getString(18);
            if (subentityStr == null || subentityStr.length() == 0 || subentityStr.equals(" ")) {
                logger.info("DealTotalTailDiffFunction_subentityStr_is_null,entryid:" + resultRowX.getLong(3));

            }

            // The row is collected only when the sub entry could be rewritten; a null result drops
            // the whole correction for this group.
            String newSubentityStr = getNewSubEntity(subentityStr, subelementInTotaldiff, subelementOutTotaldiff);
            if(newSubentityStr != null){
                resultRowX.set(18, newSubentityStr);
                collector.collect(resultRowX);
            }
        }

    }

    /**
     * Parses the sub entry, adjusts each data line by its own subelement's gap, and returns the
     * rebuilt JSON text. It returns null when the text parses to nothing or when a line lacks a
     * costsubelement value.
     */
    private String getNewSubEntity(String subentityStr, Map<Long, Map<String, BigDecimal>> subelementInTotaldiffMap, Map<Long, Map<String, BigDecimal>> subelementOutTotaldiffMap){
        JSONObject jsonObject = JSON.parseObject(subentityStr);
        if (jsonObject == null ){
            logger.info("DealTotalTailDiffFunction_getNewSubEntity_is_null,subentityStr:" + subentityStr);
            return null;
        }
        // The sub entry is expected to hold parallel arrays: data is a list of value lines, and
        // index names the column at each position of those lines.
        JSONArray valuesData = jsonObject.getJSONArray("data");
        JSONArray indexData = jsonObject.getJSONArray("index");
        for(int index = 0 ; index < valuesData.size(); index ++){
            JSONArray values = valuesData.getJSONArray(index);
            // One bad line abandons the whole rewrite, not just that line. The log goes through
            // DiffAllocHelper here, unlike the null-object case above.
            if (values == null || values.get(getIndex(indexData, "costsubelement")) == null ){
                DiffAllocHelper.writeLog(logger, "DealTotalTailDiffFunction_getNewSubEntity_is_null,subentityStr:" + subentityStr);
                return null;
            }
            // Read through toString, so a numeric or a string id both parse; the result keys the
            // two maps built in reduce.
            Long costsubelementId = Long.valueOf(values.get(getIndex(indexData, "costsubelement")).toString());

            // Either lookup is null when this subelement had no zero-balance row in the group;
            // setValue then leaves the line unchanged.
            Map<String, BigDecimal> subelementInTotaldiff = subelementInTotaldiffMap.get(costsubelementId);
            Map<String, BigDecimal> subelementOutTotaldiff = subelementOutTotaldiffMap.get(costsubelementId);

            // setValue changes values in place and returns the same array, so each set writes the
            // same line back. The fourteen calls adjust one column each, with ddiff landing in
            // sub_adjustamt.
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_g"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_h"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_k"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_m"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_p"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_q"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_r"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_s"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_t"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_c"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_w"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_x"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff_y"));
            valuesData.set(index, setValue(values, indexData, subelementInTotaldiff, subelementOutTotaldiff, "ddiff"));

        }

        // A fresh object holding only data and index, so any other top-level keys of the parsed
        // sub entry are not carried into the result.
        JSONObject valJson = new JSONObject();
        valJson.put("data", valuesData);
        valJson.put("index", indexData);
        return valJson.toJSONString();
    }

    /**
     * Returns the position of a field name within the index array. ddiff is mapped to
     * sub_adjustamt first, so the same key names work for both the maps and the JSON.
     */
    private int getIndex(JSONArray indexData, String field){
        // the total difference is stored in the sub entry as sub_adjustamt
        if (field.equals("ddiff")){
            field = "sub_adjustamt";
        }
        // The first match wins, and -1 is returned when the name is absent. Callers use the result
        // directly as an array position, so costsubelement and every looked-up ddiff field must
        // appear in index.
        for(int i = 0 ; i < indexData.size(); i ++) {
            String subEntryField = indexData.get(i).toString();
            if(field.equals(subEntryField)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds one subelement's incoming-minus-outgoing gap for one field to that field's cell in a
     * data line, then returns the same line.
     */
    private JSONArray setValue(JSONArray values, JSONArray indexData, Map<String, BigDecimal> subelementInTotaldiff, Map<String, BigDecimal> subelementOutTotaldiff, String field){
        // A subelement missing from either map, or with an empty map, gets no adjustment.
        if (subelementInTotaldiff == null || subelementOutTotaldiff == null || subelementInTotaldiff.isEmpty() || subelementOutTotaldiff.isEmpty()){
            return values;
        }
        // The per-subelement gap for this field. Example: in-side ddiff_g 60 and out-side 59.99
        // give 0.01.
        BigDecimal dDiff = subelementInTotaldiff.get(field).subtract(subelementOutTotaldiff.get(field));
        // The current cell goes through toString into a BigDecimal, and a null cell counts as
        // zero. For example, a cell of 10.00 with a gap of 0.01 becomes 10.01.
        BigDecimal currDiff_g = values.get(getIndex(indexData, field)) != null ? new BigDecimal(values.get(getIndex(indexData, field)).toString()) : BigDecimal.ZERO;
        // The cell is replaced with a BigDecimal, whatever type the parsed value had before.
        values.set(getIndex(indexData, field), dDiff.add(currDiff_g));
        return values;
    }
}
