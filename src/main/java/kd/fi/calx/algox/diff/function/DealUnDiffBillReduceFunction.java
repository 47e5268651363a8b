/*
 * Turns grouped standard-cost-difference rows that still carry unallocated difference amounts into
 * new difference bills, written straight to the database, and passes every input row on to the
 * collector. reduce reads each row through getRowValue and builds head, head-language and entry
 * arrays with setHeadValue, setHeadLangugeValue and setEntryValue. It folds repeated source
 * entries in with setOldEntryValue, and both entry paths record a per-row detail through
 * setDetailValue and dealJsonData. All arrays stay in maps keyed by source head or entry id until
 * the loop ends, then are inserted in batches: heads first, then head languages, then entries. The
 * rowMeta given to the constructor is both the layout getRowValue reads and the declared output
 * layout.
 */
package kd.fi.calx.algox.diff.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.diff.EntityExInfo;

public class DealUnDiffBillReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Layout used to find fields by name in every input row and returned as the output layout, so
	 * output rows keep the input shape; it must contain hasconsonle for rows that get new bills.
	 */
	private RowMeta rowMeta;
	/**
	 * Rows per insert batch; Guava's Lists.partition rejects values below 1, so it must be
	 * positive.
	 */
	private int batch_size;
	/**
	 * Extra entry columns: each adds its getDbField to the entry insert and the row value of its
	 * getPropertyName at array index 60 onward, in list order, so the SQL loops and setEntryValue
	 * must walk the list the same way.
	 */
	private List<EntityExInfo> entityExInfos = new ArrayList<>(16);

	/**
	 * The 13 unallocated amounts; a row becomes a bill only when at least one of them is non-zero.
	 */
	private static final String[] DDIFF_FIELDS = new String[] { "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q",
			"ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y" };
	/**
	 * Column names stored as the index of the JSON kept in each entry's fsubentryentity; its 24
	 * names line up position by position with the 24-slot arrays filled by setDetailValue, so
	 * changing one means changing the other.
	 */
	private static final String[] INDEX_STRS = new String[] { "id", "seq", "sub_material", "costelement",
			"costsubelement", "sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q",
			"ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id",
			"costelement_id", "costsubelement_id", "sub_currency_id" };

	public DealUnDiffBillReduceFunction(RowMeta rowMeta, int batch_size, List<EntityExInfo> entityExInfos) {
		super();
		this.rowMeta = rowMeta;
		this.batch_size = batch_size;
		this.entityExInfos = entityExInfos;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		List<Object[]> heads = new ArrayList<>(16);
		List<Object[]> heads_l = new ArrayList<>(16);
		List<Object[]> entrys = new ArrayList<>(16);
		// 分批的map处理
		Map<Long, Object[]> headMapNull1 = new HashMap<>(16);
		Map<Long, Object[]> headMapNull2 = new HashMap<>(16);
		Map<Long, Object[]> headMapNoNull1 = new HashMap<>(16);
		Map<Long, Object[]> headMapNoNull2 = new HashMap<>(16);
		Map<Long, Object[]> headMapNoNull3 = new HashMap<>(16);
		Map<Long, Object[]> headMapLNull1 = new HashMap<>(16);
		Map<Long, Object[]> headMapLNull2 = new HashMap<>(16);
		Map<Long, Object[]> headMapLNoNull1 = new HashMap<>(16);
		Map<Long, Object[]> headMapLNoNull2 = new HashMap<>(16);
		Map<Long, Object[]> headMapLNoNull3 = new HashMap<>(16);
		Map<Long, Object[]> entryMapNull1 = new HashMap<>(16);
		Map<Long, Object[]> entryMapNull2 = new HashMap<>(16);
		Map<Long, Object[]> entryMapNoNull1 = new HashMap<>(16);
		Map<Long, Object[]> entryMapNoNull2 = new HashMap<>(16);
		Map<Long, Object[]> entryMapNoNull3 = new HashMap<>(16);

		// Set 1 belongs to the non-positive branch and set 2 to the positive branch; add returning
		// true is what triggers head creation for a source head.
		Set<Long> headIdSet1 = new HashSet<>(16);
		Set<Long> headIdSet2 = new HashSet<>(16);
		Iterator<RowX> iterator = rows.iterator();
		// 用于存放关联的diffid的map
		Map<Long, Long> headNullIdMap1 = new HashMap<>(16);
		Map<Long, Long> headNullIdMap2 = new HashMap<>(16);
		Map<Long, Long> headNoNullIdMap1 = new HashMap<>(16);
		Map<Long, Long> headNoNullIdMap2 = new HashMap<>(16);
		Map<Long, Long> headNoNullIdMap3 = new HashMap<>(16);
		while (iterator.hasNext()) {
			RowX row = iterator.next();
			// 13个未分摊金额全为0时不生成单据
			boolean isAllZero = true;
			// compareTo is used so that values such as 0.00 and 0 both count as zero.
			for (String field : DDIFF_FIELDS) {
				BigDecimal fieldAmt = (BigDecimal) getRowValue(row, field);
				if (fieldAmt == null || fieldAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				isAllZero = false;
				break;
			}
			// Gathers the new bill ids that this row's newly created entries belong to, each
			// followed by a comma.
			StringBuilder newBillIdSb = new StringBuilder();
			// All-zero rows go out unchanged: no bill is made and hasconsonle keeps its input
			// value.
			if (isAllZero) {
				collector.collect(row);
				continue;
			}

			BigDecimal outAdjustAmt = BigDecimal.ZERO;
			BigDecimal outddiff_g = BigDecimal.ZERO;
			BigDecimal outddiff_h = BigDecimal.ZERO;
			BigDecimal outddiff_k = BigDecimal.ZERO;
			BigDecimal outddiff_p = BigDecimal.ZERO;
			BigDecimal outddiff_q = BigDecimal.ZERO;
			BigDecimal outddiff_r = BigDecimal.ZERO;
			BigDecimal outddiff_m = BigDecimal.ZERO;
			BigDecimal outddiff_s = BigDecimal.ZERO;
			BigDecimal outddiff_t = BigDecimal.ZERO;
			BigDecimal outddiff_c = BigDecimal.ZERO;
			BigDecimal outddiff_x = BigDecimal.ZERO;
			BigDecimal outddiff_w = BigDecimal.ZERO;
			BigDecimal outddiff_y = BigDecimal.ZERO;
			// totaladjustqty is read from baseqty and periodbeginqty from periodendqty; these two
			// decide the branch and drive the split in the positive branch.
			BigDecimal totaladjustqty = (BigDecimal) getRowValue(row, "baseqty");
			BigDecimal periodbeginqty = (BigDecimal) getRowValue(row, "periodendqty");

			BigDecimal sub_adjustamt = (BigDecimal) getRowValue(row, "SUB_ADJUSTAMT");
			BigDecimal ddiff_g = (BigDecimal) getRowValue(row, "ddiff_g");
			BigDecimal ddiff_h = (BigDecimal) getRowValue(row, "ddiff_h");
			BigDecimal ddiff_k = (BigDecimal) getRowValue(row, "ddiff_k");
			BigDecimal ddiff_p = (BigDecimal) getRowValue(row, "ddiff_p");
			BigDecimal ddiff_q = (BigDecimal) getRowValue(row, "ddiff_q");
			BigDecimal ddiff_r = (BigDecimal) getRowValue(row, "ddiff_r");
			BigDecimal ddiff_m = (BigDecimal) getRowValue(row, "ddiff_m");
			BigDecimal ddiff_s = (BigDecimal) getRowValue(row, "ddiff_s");
			BigDecimal ddiff_t = (BigDecimal) getRowValue(row, "ddiff_t");
			BigDecimal ddiff_c = (BigDecimal) getRowValue(row, "ddiff_c");
			BigDecimal ddiff_x = (BigDecimal) getRowValue(row, "ddiff_x");
			BigDecimal ddiff_w = (BigDecimal) getRowValue(row, "ddiff_w");
			BigDecimal ddiff_y = (BigDecimal) getRowValue(row, "ddiff_y");
			// The source head and entry ids key every map below.
			Long oldheadId = (Long) getRowValue(row, "id");
			Long oldentryId = (Long) getRowValue(row, "entryid");
			// 离散取id
			long[] costAdjustId = DBServiceHelper.genLongIds("cal_stdcostdiffbill", 3);
			long[] costAdjustEntryId = DBServiceHelper.genLongIds("t_cal_stdcostdiffentry", 3);
			// Positive period-end quantity gives three bills: a full reversal, the share for the
			// period-end quantity, and the remainder. Otherwise two bills: a full reversal and the
			// original amounts again.
			if (null != periodbeginqty && periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {
				// Heads are built only for the first row of each source head in this branch; bills
				// 1 and 2 get isupdatecost true, bill 3 gets false.
				if (headIdSet2.add(oldheadId)) {
					// 增加单据头数据
					Object[] head1 = new Object[23];
					Object[] head_l1 = new Object[4];
					setHeadValue(row, costAdjustId[0], head1, true);
					setHeadLangugeValue(costAdjustId[0], head_l1);
					headMapNoNull1.put(oldheadId, head1);
					headMapLNoNull1.put(oldheadId, head_l1);
					headNoNullIdMap1.put(oldheadId, costAdjustId[0]);

					Object[] head2 = new Object[23];
					Object[] head_l2 = new Object[4];
					setHeadValue(row, costAdjustId[1], head2, true);
					setHeadLangugeValue(costAdjustId[1], head_l2);
					headMapNoNull2.put(oldheadId, head2);
					headMapLNoNull2.put(oldheadId, head_l2);
					headNoNullIdMap2.put(oldheadId, costAdjustId[1]);

					Object[] head3 = new Object[23];
					Object[] head_l3 = new Object[4];
					setHeadValue(row, costAdjustId[2], head3, false);
					setHeadLangugeValue(costAdjustId[2], head_l3);
					headMapNoNull3.put(oldheadId, head3);
					headMapLNoNull3.put(oldheadId, head_l3);
					headNoNullIdMap3.put(oldheadId, costAdjustId[2]);
				}
				// 冲回原差异金额
				outAdjustAmt = sub_adjustamt.negate();
				outddiff_g = ddiff_g.negate();
				outddiff_h = ddiff_h.negate();
				outddiff_k = ddiff_k.negate();
				outddiff_p = ddiff_p.negate();
				outddiff_q = ddiff_q.negate();
				outddiff_r = ddiff_r.negate();
				outddiff_m = ddiff_m.negate();
				outddiff_s = ddiff_s.negate();
				outddiff_t = ddiff_t.negate();
				outddiff_c = ddiff_c.negate();
				outddiff_x = ddiff_x.negate();
				outddiff_w = ddiff_w.negate();
				outddiff_y = ddiff_y.negate();
				// Bill 1 entry: a new array the first time this source entry id appears; later
				// rows with the same id add their negated amounts to it and append another detail.
				if (!entryMapNoNull1.containsKey(oldentryId)) {
					// 增加单据明细
					Object[] entry1 = new Object[60 + entityExInfos.size()];
					// 关联单据id
					setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, headNoNullIdMap1.get(oldheadId), costAdjustEntryId[0], entry1);
					entryMapNoNull1.put(oldentryId, entry1);
					newBillIdSb.append(headNoNullIdMap1.get(oldheadId));
					newBillIdSb.append(",");
				} else {
					Object[] entry1 = entryMapNoNull1.get(oldentryId);
					setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, entry1);
				}

				// Share for the period-end quantity is amount times periodendqty over baseqty,
				// rounded half-up to amtprecision decimals; e.g. 100 × 3 / 7 = 42.857… becomes
				// 42.86 with precision 2. A zero baseqty makes divide throw ArithmeticException.
				int amtprecision = (int) getRowValue(row, "amtprecision");
				outAdjustAmt = sub_adjustamt.multiply(periodbeginqty).divide(totaladjustqty, amtprecision,
						RoundingMode.HALF_UP);
				outddiff_g = ddiff_g.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_h = ddiff_h.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_k = ddiff_k.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_p = ddiff_p.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_q = ddiff_q.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_r = ddiff_r.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_m = ddiff_m.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_s = ddiff_s.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_t = ddiff_t.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_c = ddiff_c.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_x = ddiff_x.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_w = ddiff_w.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);
				outddiff_y = ddiff_y.multiply(periodbeginqty).divide(totaladjustqty, amtprecision, RoundingMode.HALF_UP);

				// Bill 2 entry takes the proportional share, merged the same way as bill 1 when
				// the source entry repeats.
				if (!entryMapNoNull2.containsKey(oldentryId)) {
					// 增加单据明细
					Object[] entry1 = new Object[60 + entityExInfos.size()];
					// 关联单据id
					setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, headNoNullIdMap2.get(oldheadId), costAdjustEntryId[1], entry1);
					entryMapNoNull2.put(oldentryId, entry1);
					newBillIdSb.append(headNoNullIdMap2.get(oldheadId));
					newBillIdSb.append(",");
				} else {
					Object[] entry1 = entryMapNoNull2.get(oldentryId);
					setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, entry1);
				}

				// The remainder is taken by subtraction rather than a second division, so bills 2
				// and 3 add back to the original exactly; in the example 100 − 42.86 = 57.14.
				outAdjustAmt = sub_adjustamt.subtract(outAdjustAmt);
				outddiff_g = ddiff_g.subtract(outddiff_g);
				outddiff_h = ddiff_h.subtract(outddiff_h);
				outddiff_k = ddiff_k.subtract(outddiff_k);
				outddiff_p = ddiff_p.subtract(outddiff_p);
				outddiff_q = ddiff_q.subtract(outddiff_q);
				outddiff_r = ddiff_r.subtract(outddiff_r);
				outddiff_m = ddiff_m.subtract(outddiff_m);
				outddiff_s = ddiff_s.subtract(outddiff_s);
				outddiff_t = ddiff_t.subtract(outddiff_t);
				outddiff_c = ddiff_c.subtract(outddiff_c);
				outddiff_x = ddiff_x.subtract(outddiff_x);
				outddiff_w = ddiff_w.subtract(outddiff_w);
				outddiff_y = ddiff_y.subtract(outddiff_y);

				// Bill 3 entry takes the remainder and is linked to the head built with
				// isupdatecost false.
				if (!entryMapNoNull3.containsKey(oldentryId)) {
					// 增加单据明细
					Object[] entry1 = new Object[60 + entityExInfos.size()];
					// 关联单据id
					setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, headNoNullIdMap3.get(oldheadId), costAdjustEntryId[2], entry1);
					entryMapNoNull3.put(oldentryId, entry1);
					newBillIdSb.append(headNoNullIdMap3.get(oldheadId));
					newBillIdSb.append(",");
				} else {
					Object[] entry1 = entryMapNoNull3.get(oldentryId);
					setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, entry1);
				}
			} else {
				// Null or non-positive period-end quantity: two heads per source head, the first
				// updating cost and the second not.
				if (headIdSet1.add(oldheadId)) {
					// 增加单据头数据
					Object[] head1 = new Object[23];
					Object[] head_l1 = new Object[4];
					setHeadValue(row, costAdjustId[0], head1, true);
					setHeadLangugeValue(costAdjustId[0], head_l1);
					headMapNull1.put(oldheadId, head1);
					headMapLNull1.put(oldheadId, head_l1);
					headNullIdMap1.put(oldheadId, costAdjustId[0]);

					Object[] head2 = new Object[23];
					Object[] head_l2 = new Object[4];
					setHeadValue(row, costAdjustId[1], head2, false);
					setHeadLangugeValue(costAdjustId[1], head_l2);
					headNullIdMap2.put(oldheadId, costAdjustId[1]);
					headMapNull2.put(oldheadId, head2);
					headMapLNull2.put(oldheadId, head_l2);
				}
				// 冲回原差异金额
				outAdjustAmt = sub_adjustamt.negate();
				outddiff_g = ddiff_g.negate();
				outddiff_h = ddiff_h.negate();
				outddiff_k = ddiff_k.negate();
				outddiff_p = ddiff_p.negate();
				outddiff_q = ddiff_q.negate();
				outddiff_r = ddiff_r.negate();
				outddiff_m = ddiff_m.negate();
				outddiff_s = ddiff_s.negate();
				outddiff_t = ddiff_t.negate();
				outddiff_c = ddiff_c.negate();
				outddiff_x = ddiff_x.negate();
				outddiff_w = ddiff_w.negate();
				outddiff_y = ddiff_y.negate();
				// Reversal entry for bill 1; here the bill id is appended before the entry is
				// filled, which gives the same string as in the other branch.
				if (!entryMapNull1.containsKey(oldentryId)) {
					// 增加单据明细
					Object[] entry1 = new Object[60 + entityExInfos.size()];
					newBillIdSb.append(headNullIdMap1.get(oldheadId));
					newBillIdSb.append(",");
					// 关联单据id
					setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, headNullIdMap1.get(oldheadId), costAdjustEntryId[0], entry1);
					entryMapNull1.put(oldentryId, entry1);
				} else {
					Object[] entry1 = entryMapNull1.get(oldentryId);
					setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, entry1);
				}

				// Bill 2 repeats the original amounts, so together with bill 1's reversal each
				// amount nets to zero across the pair.
				outAdjustAmt = sub_adjustamt;
				outddiff_g = ddiff_g;
				outddiff_h = ddiff_h;
				outddiff_k = ddiff_k;
				outddiff_p = ddiff_p;
				outddiff_q = ddiff_q;
				outddiff_r = ddiff_r;
				outddiff_m = ddiff_m;
				outddiff_s = ddiff_s;
				outddiff_t = ddiff_t;
				outddiff_c = ddiff_c;
				outddiff_x = ddiff_x;
				outddiff_w = ddiff_w;
				outddiff_y = ddiff_y;
				if (!entryMapNull2.containsKey(oldentryId)) {
					// 增加单据明细
					Object[] entry2 = new Object[60 + entityExInfos.size()];
					// 关联单据id
					setEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, headNullIdMap2.get(oldheadId), costAdjustEntryId[1], entry2);
					entryMapNull2.put(oldentryId, entry2);
					newBillIdSb.append(headNullIdMap2.get(oldheadId));
					newBillIdSb.append(",");
				} else {
					Object[] entry1 = entryMapNull2.get(oldentryId);
					setOldEntryValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q,
							outddiff_r, outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w,
							outddiff_y, entry1);
				}
			}
			// Only newly created entries add ids, so a row whose entries all merged into earlier
			// ones leaves hasconsonle untouched; the trailing comma is cut, e.g. ids 11, 12 and 13
			// give "11,12,13".
			if (newBillIdSb.length() > 0) {
				int hasconsonleIndex = rowMeta.getFieldIndex("hasconsonle");
				String ids = newBillIdSb.substring(0, newBillIdSb.length() - 1);
				row.set(hasconsonleIndex, ids);
			}
			collector.collect(row);
		}
		// insert head
		StringBuilder headInsertSql = new StringBuilder();
		// Lists 24 columns but binds 23 values, in the order of setHeadValue's array; the last
		// column is a literal.
		headInsertSql.append("insert into t_cal_stdcostdiff(");
		headInsertSql.append("FID,forgid,fcostaccount,fbillno,fbillstatus,");
		headInsertSql.append("fbiztype,fsrcbilltypeid,fcurrencyid,fperiodid,fcreatetype,");
		headInsertSql.append("fadminorgid,fbizdate,fbookdate,fcreatorid,fcreatetime,");
		headInsertSql.append("fmodifierid,fmodifytime,fauditorid,fauditdate,fisupdatecost,");
		headInsertSql.append("fbillsrctype,fcustsupplierid,fcstypeid,fcalstatus) ");
		// 计算状态固定为A
		headInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A')");

		StringBuilder headInsertSql_l = new StringBuilder();
		// Four values in the order set by setHeadLangugeValue.
		headInsertSql_l.append("insert into t_cal_stdcostdiff_l(");
		headInsertSql_l.append("FID,FPKID,FLOCALEID,FREMARK) ");
		headInsertSql_l.append("values(?,?,?,?)");
		// insert entry
		StringBuilder entryInsertSql = new StringBuilder();
		// The 60 fixed columns follow entry array indexes 0 to 59 exactly; the column list, the
		// placeholder count and setEntryValue's layout must change together.
		entryInsertSql.append("insert into t_cal_stdcostdiffentry(");
		entryInsertSql.append("fid,fentryid,fseq,fstorageorgunitid,fmaterialid,");
		entryInsertSql.append("fmversionid,fauxpropertyid,flot,fbaseunitid,fwarehsouseid,");
		entryInsertSql.append("flocationid,finvtypeid,finvbilltype,finvstatusid,fownertype,");
		entryInsertSql.append("fownerid,fprojectid,ftracknumberid,fconfiguredcodeid,fcalrangeid,");
		entryInsertSql.append("fcaldimensionid,faccounttype,fadjustamt,FDiff_G,FDiff_H,");
		entryInsertSql.append("FDiff_K,FDiff_P,FDiff_Q,FDiff_R,FDiff_M,");
		entryInsertSql.append("FDiff_S,FDiff_T,FDiff_C,FDiff_X,FDiff_W,");
		entryInsertSql.append("FDiff_Y,finvbillid,finvbillentryid,finvbillnum,finvbizentityobject,");
		entryInsertSql.append("finventryseq,finvbizdate,finvauditdate,fsrcbillid,fsrcbillnum,");
		entryInsertSql.append("fsrcbillentryid,fsrcentryseq,fsrcbizentityobject,finvbiztypeid,");
		entryInsertSql.append("fecostcenterid,fsrcbilltypeid,fsubentryentity,fentrystatus,fecalstatus,");
		entryInsertSql.append("ffeeprojectid,fproductlineid,fnoupdatecalfields,fqueuetype,fsignnum,fstocktypeid");
		// One extra column per extension, appended in list order after fstocktypeid.
		for (int index = 0; index < entityExInfos.size(); index++) {
			entryInsertSql.append(",").append(entityExInfos.get(index).getDbField());
		}
		entryInsertSql.append(")");
		entryInsertSql.append("values(?,?,?,?,?,?,?,?,?,?,");
		entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
		entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
		entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
		entryInsertSql.append("?,?,?,?,?,?,?,?,?,?,");
		entryInsertSql.append("?,?,?,?,?,?,?,?,?,?");
		// One placeholder per extension column, keeping the value count equal to the column count.
		for (int index = 0; index < entityExInfos.size(); index++) {
			entryInsertSql.append(",?");
		}
		entryInsertSql.append(")");
		DBRoute route = new DBRoute("cal");

		// 先操作头
		heads.addAll(headMapNull1.values());
		heads.addAll(headMapNull2.values());
		heads.addAll(headMapNoNull1.values());
		heads.addAll(headMapNoNull2.values());
		heads.addAll(headMapNoNull3.values());
		// Each batch of batch_size arrays runs in its own new transaction, so batches are written
		// independently of each other and of any surrounding transaction.
		Lists.partition(heads, batch_size).forEach(list -> {
			try (TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(route, headInsertSql.toString(), list);
			}
		});
		// 再操作头语言
		heads_l.addAll(headMapLNull1.values());
		heads_l.addAll(headMapLNull2.values());
		heads_l.addAll(headMapLNoNull1.values());
		heads_l.addAll(headMapLNoNull2.values());
		heads_l.addAll(headMapLNoNull3.values());
		// Language rows are written after their heads, batched the same way.
		Lists.partition(heads_l, batch_size).forEach(list -> {
			try (TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(route, headInsertSql_l.toString(), list);
			}
		});
		// 再操作明细
		entrys.addAll(entryMapNull1.values());
		entrys.addAll(entryMapNull2.values());
		entrys.addAll(entryMapNoNull1.values());
		entrys.addAll(entryMapNoNull2.values());
		entrys.addAll(entryMapNoNull3.values());
		// Entries are written last, after the heads their fid points to; the combined values are
		// copied into a new list before partitioning.
		Lists.partition(Lists.newArrayList(entrys), batch_size).forEach(list -> {
			try (TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(route, entryInsertSql.toString(), list);
			}
		});
	}

	/**
	 * Merges another row into an existing entry: adds each amount to indexes 22 to 35, which
	 * setEntryValue filled with BigDecimal, and appends one more detail with a fresh id to the
	 * JSON at index 51, so entry totals equal the sum of its details. E.g. two rows reversing 30
	 * and 20 leave fadjustamt at −50 with two detail records.
	 */
	private void setOldEntryValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h,
			BigDecimal outddiff_k, BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r,
			BigDecimal outddiff_m, BigDecimal outddiff_s, BigDecimal outddiff_t, BigDecimal outddiff_c,
			BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y, Object[] entry1) {
		entry1[22] = ((BigDecimal) entry1[22]).add(outAdjustAmt);
		entry1[23] = ((BigDecimal) entry1[23]).add(outddiff_g);
		entry1[24] = ((BigDecimal) entry1[24]).add(outddiff_h);
		entry1[25] = ((BigDecimal) entry1[25]).add(outddiff_k);
		entry1[26] = ((BigDecimal) entry1[26]).add(outddiff_p);
		entry1[27] = ((BigDecimal) entry1[27]).add(outddiff_q);
		entry1[28] = ((BigDecimal) entry1[28]).add(outddiff_r);
		entry1[29] = ((BigDecimal) entry1[29]).add(outddiff_m);
		entry1[30] = ((BigDecimal) entry1[30]).add(outddiff_s);
		entry1[31] = ((BigDecimal) entry1[31]).add(outddiff_t);
		entry1[32] = ((BigDecimal) entry1[32]).add(outddiff_c);
		entry1[33] = ((BigDecimal) entry1[33]).add(outddiff_x);
		entry1[34] = ((BigDecimal) entry1[34]).add(outddiff_w);
		entry1[35] = ((BigDecimal) entry1[35]).add(outddiff_y);
		Object[] detail = new Object[24];
		long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
		setDetailValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r,
				outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w, outddiff_y, detailId, detail);
		// Index 51 already holds a JSON string here, so dealJsonData appends to its data array.
		entry1[51] = dealJsonData(entry1[51], detail);
	}

	/**
	 * Fills a fresh entry array in insert-column order: dimensions from the row at 0 to 21,
	 * amounts at 22 to 35, source references and fixed entity names at 36 to 50, detail JSON at
	 * 51, status codes, then extension values from 60.
	 */
	private void setEntryValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h,
			BigDecimal outddiff_k, BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r,
			BigDecimal outddiff_m, BigDecimal outddiff_s, BigDecimal outddiff_t, BigDecimal outddiff_c,
			BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y, long costAdjustId,
			long costAdjustEntryId, Object[] entry1) {
		entry1[0] = costAdjustId;
		entry1[1] = costAdjustEntryId;// 每行的数据就是分录
		entry1[2] = getRowValue(row, "seq");// 单据分录号
		entry1[3] = getRowValue(row, "storageorgunit");// 存货核算组织
		entry1[4] = getRowValue(row, "material");// 物料
		entry1[5] = getRowValue(row, "mversion");// 物料版本
		entry1[6] = getRowValue(row, "assist");// 辅助属性
		entry1[7] = getRowValue(row, "lot");// 批号
		entry1[8] = getRowValue(row, "baseunit");// 基本单位
		entry1[9] = getRowValue(row, "warehouse");// 仓库
		entry1[10] = getRowValue(row, "location");// 货位
		entry1[11] = getRowValue(row, "invtype");// 存货类别
		entry1[12] = getRowValue(row, "invbilltype");// 单据类别
		entry1[13] = getRowValue(row, "invstatus");// 存货状态
		entry1[14] = getRowValue(row, "ownertype");// 货主类型
		entry1[15] = getRowValue(row, "owner");// 货主
		entry1[16] = getRowValue(row, "project");// 项目
		entry1[17] = getRowValue(row, "tracknumber");// 跟踪号
		entry1[18] = getRowValue(row, "configuredcode");// 配置编码
		entry1[19] = getRowValue(row, "calrange");// 核算范围
		entry1[20] = getRowValue(row, "caldimension");// 成本维度
		entry1[21] = getRowValue(row, "accounttype");// 科目类型
		// Each detail gets its own id, so merged entries carry one detail per contributing row.
		long detailId = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
		// 差异分摊金额
		Object[] detail = new Object[24];
		setDetailValue(row, outAdjustAmt, outddiff_g, outddiff_h, outddiff_k, outddiff_p, outddiff_q, outddiff_r,
				outddiff_m, outddiff_s, outddiff_t, outddiff_c, outddiff_x, outddiff_w, outddiff_y, detailId, detail);
		// Amounts are stored as passed in; setOldEntryValue later casts these slots to BigDecimal
		// to add to them.
		entry1[22] = outAdjustAmt;
		entry1[23] = outddiff_g;
		entry1[24] = outddiff_h;
		entry1[25] = outddiff_k;
		entry1[26] = outddiff_p;
		entry1[27] = outddiff_q;
		entry1[28] = outddiff_r;
		entry1[29] = outddiff_m;
		entry1[30] = outddiff_s;
		entry1[31] = outddiff_t;
		entry1[32] = outddiff_c;
		entry1[33] = outddiff_x;
		entry1[34] = outddiff_w;
		entry1[35] = outddiff_y;
		entry1[36] = getRowValue(row, "invbillid");// 存货单据id
		entry1[37] = getRowValue(row, "invbillentryid");// 存货单据分录id
		entry1[38] = getRowValue(row, "invbillnum");// 单据编码
		entry1[39] = "cal_costrecord";// 存货实体
		entry1[40] = getRowValue(row, "inventryseq");// 单据分录号
		entry1[41] = getRowValue(row, "invbizdate");// 单据业务日期
		entry1[42] = getRowValue(row, "invauditdate");// 单据审核日期
		entry1[43] = getRowValue(row, "id");// 来源单据id
		entry1[44] = getRowValue(row, "billno");// 来源单据编码
		entry1[45] = getRowValue(row, "entryid");// 来源分录id
		entry1[46] = 0;// 来源分录序号
		entry1[47] = "cal_stdcostdiffbill";// 来源单据实体
		entry1[48] = getRowValue(row, "invbiztype");// 存货业务类型
		entry1[49] = getRowValue(row, "ecostcenter");// 费用成本中心
		entry1[50] = 1596453016129512448L;// 来源单据类型
		// Index 51 is still null in a fresh array, so dealJsonData starts a new JSON holding this
		// single detail.
		entry1[51] = dealJsonData(entry1[51], detail);
		// Fixed codes for fentrystatus and fecalstatus.
		entry1[52] = "C";
		entry1[53] = "A";
		entry1[54] = getRowValue(row, "feeprojectid");// 费用项目
		entry1[55] = getRowValue(row, "productline");// 产品线
		entry1[56] = getRowValue(row, "noupdatecalfields");// 不允更新成本字段
		entry1[57] = getRowValue(row, "queuetype");// 队列类型
		entry1[58] = getRowValue(row, "signnum");// 签字单号
		entry1[59] = getRowValue(row, "stocktype");// 库存类型
		// Extension values go after index 59 in the same order the insert lists their columns.
		for (int i = 0; i < entityExInfos.size(); i++) {
			entry1[60 + i] = getRowValue(row, entityExInfos.get(i).getPropertyName());
		}
	}

	/**
	 * Fills a 24-slot detail in INDEX_STRS order: id, a fixed seq of 1, material, cost element,
	 * cost sub-element, currency, the 14 amounts, then material, cost element, cost sub-element
	 * and currency again under the four _id names.
	 */
	private void setDetailValue(RowX row, BigDecimal outAdjustAmt, BigDecimal outddiff_g, BigDecimal outddiff_h,
			BigDecimal outddiff_k, BigDecimal outddiff_p, BigDecimal outddiff_q, BigDecimal outddiff_r,
			BigDecimal outddiff_m, BigDecimal outddiff_s, BigDecimal outddiff_t, BigDecimal outddiff_c,
			BigDecimal outddiff_x, BigDecimal outddiff_w, BigDecimal outddiff_y, long detailId, Object[] detail) {
		detail[0] = detailId;
		detail[1] = 1;
		detail[2] = getRowValue(row, "material");
		detail[3] = getRowValue(row, "COSTELEMENT");
		detail[4] = getRowValue(row, "COSTSUBELEMENT");
		detail[5] = getRowValue(row, "CURRENCY");
		detail[6] = outAdjustAmt;// 分摊金额
		detail[7] = outddiff_g;// 分摊差异 G
		detail[8] = outddiff_h;// 分摊差异 H
		detail[9] = outddiff_k;// 分摊差异 K
		detail[10] = outddiff_p;// 分摊差异 P
		detail[11] = outddiff_q;// 分摊差异 Q
		detail[12] = outddiff_r;// 分摊差异 R
		detail[13] = outddiff_m;// 分摊差异 M
		detail[14] = outddiff_s;// 分摊差异 S
		detail[15] = outddiff_t;// 分摊差异 T
		detail[16] = outddiff_c;// 分摊差异 C
		detail[17] = outddiff_x;// 分摊差异 X
		detail[18] = outddiff_w;// 分摊差异 W
		detail[19] = outddiff_y;// 分摊差异 Y
		detail[20] = getRowValue(row, "material");// 物料
		detail[21] = getRowValue(row, "COSTELEMENT");// 成本要素
		detail[22] = getRowValue(row, "COSTSUBELEMENT");// 成本子要素
		detail[23] = getRowValue(row, "CURRENCY");// 币别
	}

	/**
	 * Builds the language row for one new head: its FID, a new string primary key, the current
	 * language, and a remark loaded by resource key so it follows the user's language.
	 */
	private void setHeadLangugeValue(long costAdjustId, Object[] head_l1) {
		head_l1[0] = costAdjustId;
		head_l1[1] = DBServiceHelper.genStringIds("t_cal_costadjustbill_l", 1)[0];
		head_l1[2] = ResManager.getLanguage();
		head_l1[3] = ResManager.loadKDString("未分摊差异差异分摊生成", "UnDiffAllocWizardCostAdjustHelper_0",
				"fi-calx-algox");
	}

	/**
	 * Builds the 23 values bound to the head insert in column order. The bill number is a fixed
	 * prefix plus the new id, so it is unique whenever the id is; status, create type and source
	 * type are fixed codes, and isupdatecost goes to fisupdatecost.
	 */
	private void setHeadValue(RowX row, long costAdjustId, Object[] head1, boolean isupdatecost) {
		head1[0] = costAdjustId;
		head1[1] = getRowValue(row, "calorg");
		head1[2] = getRowValue(row, "costaccount");
		head1[3] = "BZCBCYD" + costAdjustId;
		head1[4] = "C";
		head1[5] = getRowValue(row, "biztype");
		head1[6] = getRowValue(row, "billtype");
		head1[7] = getRowValue(row, "currency");
		head1[8] = getRowValue(row, "period");
		head1[9] = "W";
		head1[10] = getRowValue(row, "adminorg");
		head1[11] = getRowValue(row, "bizdate");
		head1[12] = getRowValue(row, "bookdate");
		// Creator, modifier and auditor are all the current user, sharing one timestamp taken once
		// per head.
		Long userId = RequestContext.get().getCurrUserId();
		Date date = TimeServiceHelper.now();
		head1[13] = userId;
		head1[14] = date;
		head1[15] = userId;
		head1[16] = date;
		head1[17] = userId;
		head1[18] = date;
		head1[19] = isupdatecost;
		head1[20] = "D";
		head1[21] = getRowValue(row, "custsupplier");
		head1[22] = getRowValue(row, "cstype");
	}

	/**
	 * Reads a field by name through rowMeta and replaces null with a type default: zero for
	 * BigDecimal, a single space for String, 0 for Long and Integer, false for Boolean; other
	 * types may still return null. This lets reduce negate, multiply and cast amounts without null
	 * checks.
	 */
	protected Object getRowValue(RowX row, String field) {
		int index = rowMeta.getFieldIndex(field);
		Object value = row.get(index);
		if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0L;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType)) {
			value = 0;
		}
		if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType)) {
			value = Boolean.FALSE;
		}
		return value;
	}

	/**
	 * Keeps an entry's details as one JSON string shaped as data plus index. With no value yet it
	 * starts that object with one row and the INDEX_STRS names; otherwise it parses the stored
	 * string, appends the row to data and serializes again, so index is written once and each call
	 * grows data by one.
	 */
	private Object dealJsonData(Object val, Object[] detailVals) {
		if (val == null) {
			JSONObject valJson = new JSONObject();
			JSONArray datas = new JSONArray();
			datas.add(detailVals);
			valJson.put("data", datas);
			valJson.put("index", JSON.toJSON(INDEX_STRS));
			val = valJson.toJSONString();
		} else {
			JSONObject vaJson = JSON.parseObject(val.toString());
			JSONArray data = vaJson.getJSONArray("data");
			data.add(detailVals);
			val = vaJson.toString();
		}
		return val;
	}
}
