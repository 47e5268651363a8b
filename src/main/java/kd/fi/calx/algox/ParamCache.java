/*
 * Loads and holds parameters used during a calculation run. The constructor reads the common
 * setting once and stores the cost-adjust out bill type, the purchase-inbound and
 * outsourcing-inbound bill entity sets, and the zero in/out business type ids in paramCache.
 * loadOrgParams fills a second map for each calculation org. Callers must install the cost account
 * period map and the calc-by-element map through their setters before querying them.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.helper.CommonSettingHelper;

public class ParamCache implements Serializable {

	private static final long serialVersionUID = -2472673412526661100L;

	/**
	 * Keys are the org id text joined directly to the parameter key, so org 100 with key "abc"
	 * gives "100abc"; getParamValue(Long, String) rebuilds the same key.
	 */
	private Map<String, Object> orgParamCache = new HashMap<>();
	private Map<String, Object> paramCache = new HashMap<>();

	private Map<Long, Long> costAccountPeriodMap;

	private Map<Long, Boolean> costAccountCalbyElement;

	public ParamCache() {
		DynamicObject costAdjustOutBillType = CommonSettingHelper.getCostAdjustOutBillType();
		paramCache.put("costAdjustOutBillType", costAdjustOutBillType);
		// 缓存通用设置中的参数，方便后续使用
		DynamicObject setting = CommonSettingHelper.getSettingObj();
		// 采购入库
		Set<String> purBizEntityObjectSet = new HashSet<>(8);
		DynamicObjectCollection purBizEntityObjects = setting.getDynamicObjectCollection("purbiztype");
		if (!purBizEntityObjects.isEmpty()) {
			for (DynamicObject purBizEntityObject : purBizEntityObjects) {
				DynamicObject purBizEntityObjectDyc = purBizEntityObject.getDynamicObject("fbasedataid");
				// Setting rows without a linked base data object are skipped rather than adding a
				// null id.
				if (purBizEntityObjectDyc == null) {
					continue;
				}
				purBizEntityObjectSet.add(purBizEntityObjectDyc.getString("id"));
			}
		}

		// With nothing configured, the purchase set falls back to im_purinbill alone.
		if (purBizEntityObjectSet.isEmpty()) {
			purBizEntityObjectSet.add("im_purinbill");
		}

		// 委外入库
		Set<String> ominBizEntityObjectSet = new HashSet<>(8);
		DynamicObjectCollection ominBizEntityObjects = setting.getDynamicObjectCollection("ominbiztype");
		if (!ominBizEntityObjects.isEmpty()) {
			for (DynamicObject ominBizEntityObject : ominBizEntityObjects) {
				DynamicObject ominBizEntityObjectDyc = ominBizEntityObject.getDynamicObject("fbasedataid");
				if (ominBizEntityObjectDyc == null) {
					continue;
				}
				ominBizEntityObjectSet.add(ominBizEntityObjectDyc.getString("id"));
			}
		}

		// The outsourcing set falls back to two entity ids when no setting row yields one.
		if (ominBizEntityObjectSet.isEmpty()) {
			ominBizEntityObjectSet.add("im_mdc_ominbill");
			ominBizEntityObjectSet.add("im_ospurinbill");
		}

		paramCache.put("purBizEntityObjectSet", purBizEntityObjectSet);
		paramCache.put("ominBizEntityObjectSet", ominBizEntityObjectSet);
		paramCache.put("zeroInOutBizTypeIds", CommonSettingHelper.getZeroInOutBizTypeIds());

	}

	public void loadOrgParams(Set<Long> calOrgIds, String... paramKeys) {
		for (Long calOrgId : calOrgIds) {
			// One AppParam is built per org; each requested key is loaded from the parameter cache
			// and stored under org id plus key, overwriting any earlier load of that key.
			AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
			for (String key : paramKeys) {
				orgParamCache.put(calOrgId + key, SystemParamServiceHelper.loadAppParameterFromCache(appParam, key));
			}
		}
	}

	public void setCostAccountPeriods(Map<Long, Long> costAccountPeriodMap) {
		this.costAccountPeriodMap = costAccountPeriodMap;
	}

	public Long getCurrentPeriod(Long costAccountId) {
		// Returns null for a cost account that is absent from the map.
		return costAccountPeriodMap.get(costAccountId);
	}

	public void setCostAccountCalbyElement(Map<Long, Boolean> costAccountCalbyElement) {
		this.costAccountCalbyElement = costAccountCalbyElement;
	}

	public boolean isCalByElement(Long costAccountId) {
		// Requires an entry for every cost account that is asked about.
		return costAccountCalbyElement.get(costAccountId).booleanValue();
	}

	public Object getParamValue(Long calOrgId, String paramKey) {
		return orgParamCache.get(calOrgId + paramKey);
	}

	public Object getParamValue(String paramKey) {
		return paramCache.get(paramKey);
	}

	public Object putParamValue(String paramKey, Object value) {
		return paramCache.put(paramKey, value);
	}

}
