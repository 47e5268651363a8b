/*
 * Gathers, per cost account, the material ids to group business records for. It then asks the
 * remote CalGroupRecordService to build the grouped data set and keeps only the returned cache id.
 * Each constructor fills costAccount2MaterialidMap, where a null set means all materials.
 * getGroupBillRecordDS calls the service once and rebuilds a DataSet from the cached copy on every
 * call. close removes that cache and clears the id, so a later call queries again.
 */
package kd.fi.calx.algox.helper;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 辅助获取业务单据的分组数据集
 */
public class BizGroupRecordHelper implements Serializable {
	private static Log log = LogFactory.getLog(BizGroupRecordHelper.class);
	private static final long serialVersionUID = -5214537893789017233L;
	private String cacheId = null;
	private Map<Long, Set<Object>> costAccount2MaterialidMap = null;
	private String selectFields = null;
	/**
	 * Extra service parameters; only the CalOutDataRangeHolder constructor fills this map, so the
	 * other two constructors send it empty.
	 */
	private Map<String, Object> paramMap = new HashMap<>(4);

	public BizGroupRecordHelper(CalOutDataRangeHolder holder, String selectFields) {
		this.selectFields = selectFields;
		paramMap.put("needAfterGroup", holder.isNeedCalculatedLater());
		costAccount2MaterialidMap = new HashMap<>(4);
		for (CalOutDataRangeHolder.CalOutRange calOutRange : holder.getCalOutRangeList()) {
			Long costAccountId = calOutRange.getCostAccountId();
			List<Set<Object>> materialSetList = calOutRange.getMaterialSetList();
			// An all-material range stores null and replaces any set gathered before; a null
			// already stored is kept, because merging skips it. For example, ranges {A} then {B}
			// give {A,B}, and a later all-material range turns it into null.
			if (calOutRange.isAllMaterial()) {
				costAccount2MaterialidMap.put(costAccountId, null);
			} else if (costAccount2MaterialidMap.containsKey(costAccountId)) {
				Set<Object> materialIds = costAccount2MaterialidMap.get(costAccountId);
				if (materialIds != null) {
					for (Set<Object> objects : materialSetList) {
						materialIds.addAll(objects);
					}
				}
			} else {
				Set<Object> materialIds = new HashSet<>(16);
				for (Set<Object> objects : materialSetList) {
					materialIds.addAll(objects);
				}
				costAccount2MaterialidMap.put(costAccountId, materialIds);
			}
		}
	}

	public BizGroupRecordHelper(DiffAllocParamterEntry paramEntry, String selectFields) {
		this.selectFields = selectFields;
		costAccount2MaterialidMap = new HashMap<>(4);
		Long costAccountId = paramEntry.getCostAccountId();
		Set<Object> matIdSet = paramEntry.getMatIdSet();
		// singletonMap replaces the map created above with an immutable one holding just this
		// account and its set as given.
		costAccount2MaterialidMap = Collections.singletonMap(costAccountId, matIdSet);
	}

	public BizGroupRecordHelper(DiffAllocParamter allocParam, String selectFields) {
		this.selectFields = selectFields;
		costAccount2MaterialidMap = new HashMap<>(4);
		Map<String, DiffAllocParamterEntry> entrys = allocParam.getEntityEntry();
		for (DiffAllocParamterEntry entry : entrys.values()) {
			Long costAccountId = entry.getCostAccountId();
			Set<Object> matIdSet = entry.getMatIdSet();
			// 物料集合为空时按全部物料处理
			if (matIdSet == null || matIdSet.isEmpty()) {
				costAccount2MaterialidMap.put(costAccountId, null);
			} else {
				// Copied so that merging later entries never changes the caller's set.
				matIdSet = new HashSet<>(matIdSet);
				if (costAccount2MaterialidMap.containsKey(costAccountId)) {
					Set<Object> orginMatIds = costAccount2MaterialidMap.get(costAccountId);
					// An account already mapped to all materials stays that way; later material
					// sets for it are ignored.
					if (orginMatIds == null || orginMatIds.isEmpty()) {
						continue;
					} else {
						orginMatIds.addAll(matIdSet);
					}
				} else {
					costAccount2MaterialidMap.put(costAccountId, matIdSet);
				}
			}
		}
	}

	public DataSet getGroupBillRecordDS() {
		if (cacheId == null) {
			String result = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
					"getGroupRecordDSWithParam", new Object[] { costAccount2MaterialidMap, selectFields, paramMap });
			// The service returns either a cache id or an exception text that begins with the
			// Exception class name; the latter is rethrown as a business exception.
			if (result.startsWith(Exception.class.getName())) {
				throw new KDBizException(result);
			}
			cacheId = result;
		}
		DataSet groupRecordDS = Algo.getCacheDataSet(cacheId)
				.toDataSet(Algo.create(BizGroupRecordHelper.class.getName()), false);
		return groupRecordDS;
	}

	public void close() {
		if (this.cacheId != null) {
			try {
				Algo.removeCacheDataSet(this.cacheId);
				this.cacheId = null;
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
}
