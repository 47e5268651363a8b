/*
 * Rewrites the source-bill fields of cached group records and caches the result again.
 * replaceAndCache loads a cached DataSet, runs replace, and stores the result under a new cache id
 * with a timeout read from a database parameter. replace chains two regroupings, splits the rows
 * by the issrcandtgt flag, rewrites only the flagged part and unions both parts back together.
 */
package kd.fi.calx.algox.groupbill;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.fi.calx.algox.DealAllRelaGidFunction;
import kd.fi.calx.algox.DealReplaceSrcBillFunction;
import kd.fi.calx.algox.DealTgtGid2RelaGidFunction;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.BizGroupRecordHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

public class BizGroupReplaceSrcBillHelper {

    /**
     * 处理源单替换逻辑，且缓存替换后的数据集，返回新的缓存ID
     * @param dsCacheId 源单替换前的数据集缓存ID
     * @return
     */
    public String replaceAndCache(String dsCacheId) {
        DataSet groupRecordDS = Algo.getCacheDataSet(dsCacheId).toDataSet(Algo.create(BizGroupRecordHelper.class.getName()), true);
        groupRecordDS = replace(groupRecordDS);
        // 进行缓存
        CacheHint cacheHint = new CacheHint();
        // The parameter value is taken as seconds. The returned id, not dsCacheId, names the
        // replaced data.
        cacheHint.setTimeout(
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT).intValue(),
                TimeUnit.SECONDS);
        CachedDataSet cache = groupRecordDS.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }

    /**
     * 源单替换规则：
     * 1、源单的替换规则是字段替换，而不是结构/逻辑替换。
     * 2、原始单据成本结转成功的（待发货，已发货，已出库完成，反结签回补之后部分未出库，部分结转金额并回原始单据），
     *    变更单源单全部更新为成本结转的原始单据
     * 3、原始单据未结转（待发货、已发货、部分出库），变更单源单更新逻辑同源单回填，继续更新成原单
     *    注意：原单若为明细退货场景，需要看是退货组中差异的子组。
     *    约束：原始单据已结转，不存在差异组，所以只有源单替换场景，不存在目标单替换场景
     * 4、成本计算单据先进行单据替换，在进行源单替换
     *
     * @param groupBillRecordDS
     * @return
     */
    public DataSet replace(DataSet groupBillRecordDS) {
        // 按关联目标分录id分组，获取关联组id
        groupBillRecordDS = groupBillRecordDS.groupBy(new String[] { "costrecordentryid" })
            .reduceGroup(new DealTgtGid2RelaGidFunction(groupBillRecordDS.getRowMeta()));
        // 按关联组id分组，判断表明此组有原始单据和变更单据
        groupBillRecordDS = groupBillRecordDS.groupBy(new String[] { "groupid" })
            .reduceGroup(new DealAllRelaGidFunction(groupBillRecordDS.getRowMeta()));

        // 以组号为维度按照组是否有目标分录为条件将dataset分拆成2个
        DataSet[] splitDs = groupBillRecordDS.splitByFilter(new String[] { "issrcandtgt=true", "issrcandtgt=false" }, false);
        // Index 0 matches the first filter string and index 1 the second, so the order of the
        // filter array decides which part gets rewritten.
        DataSet containSrcAndTgtDs = splitDs[0];
        DataSet notContainSrcAndTgtDs = splitDs[1];
        // 对组内既含有源单信息又含有目标单信息的组下的所有数据进行替换
        containSrcAndTgtDs = containSrcAndTgtDs.groupBy(new String[] { "issrcandtgt" })
            .reduceGroup(new DealReplaceSrcBillFunction(groupBillRecordDS.getRowMeta()));

        groupBillRecordDS = containSrcAndTgtDs.union(notContainSrcAndTgtDs);
        return groupBillRecordDS;
    }
}
