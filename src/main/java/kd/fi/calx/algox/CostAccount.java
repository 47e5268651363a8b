/*
 * Loads one cost account book from the cache and keeps what the calculation reads from it. That
 * covers its current period, the ids of its system, policy, organisation and book type, and its
 * grouping basis. It also holds the enabled calculation ranges in status C, plus the special
 * account types and calculation dimensions set per material or material group. The constructor
 * does all loading, and after that the object is only read. Ranges are split into the one whose
 * isEmpty() is true and the rest, and all are indexed by id. Special settings sit in maps keyed by
 * range id plus material pk or group long number. The two lookup methods try the material key
 * first, then the longest matching group.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 成本账簿信息
 *
 */
public class CostAccount implements Serializable {
    private static final long serialVersionUID = 6198166738021791347L;
    // 成本账簿id
    private Long id;
    // 成本账簿
    private Long costAccountId;
    // 当前期间
    private Long currentPeriod;
    // 成本账簿名称
    private String costAccountName;
    // 核算体系
    private Long calSystemId;
    // 核算模型
    private Long calPolicyId;
    // 核算组织
    private Long calOrgId;
    // 成本账簿账簿类型
    private Long bookTypeId;
    // 有效核算范围组
    private List<CalRange> notEmptyCalRange = new ArrayList<>();
    // 当无法获取有效核算范围时，取空核算范围
    private CalRange emptyCalRange = null;
    // 成本归集分组基准
    private Long divideBasisID;
    /**
     * The grouping basis text split on commas; the same array is handed to every CalRange built in
     * initCalRanges and returned by getDivideBasis.
     */
    private String divideBasis[];
    /**
     * Every loaded range, empty or not, keyed by its range id; a later range with the same id
     * replaces an earlier one.
     */
    private Map<Long, CalRange> rangeMap = new HashMap<>();

    /**
     * Separator between levels of a group long number, so the lookups match whole levels only;
     * stays "." unless the material group metadata supplies another.
     */
    private String longNumberDLM = ".";
    
    /**
     * Keys are rangeId_materialPk, values the account type text; filled only by initSpAccountType.
     */
    private Map<String, String> spMaterialAccountType = new HashMap<>();
    /**
     * Keys are rangeId_groupLongNumber for entries that have no material.
     */
    private Map<String, String> spMGroupAccountType = new HashMap<>();
    /**
     * These two maps use the same keys as the account type maps; values join the dimension pk and
     * its caldimension text with @, so pk 12 with text X is stored as 12@X.
     */
    private Map<String, String> spMaterialCaldimension = new HashMap<>();
    private Map<String, String> spMGroupCaldimension = new HashMap<>();


    /**
     * Fails with a business exception naming the account when it has no current period. The divide
     * basis, system, policy, org and book type references are read without null checks, so the
     * account record must carry all of them.
     */
    public CostAccount(Long costAccountId) {
        this.costAccountId = costAccountId;
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。",
                    "CalCulateOutParamEntry_3", "fi-calx-algox"), costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        this.currentPeriod = currentPeriod.getLong("id");
        this.id = costAccount.getLong("id");
        this.costAccountName = costAccount.getString("name");
        DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
        this.divideBasisID = divideBasisObj.getLong("id");
        this.divideBasis = divideBasisObj.getString("dividebasis").split(",");
        this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
        this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        this.bookTypeId = costAccount.getDynamicObject("booktype").getLong("id");

        // initCalRanges must come after costAccountName and divideBasis are set, since it puts the
        // name into its error message and passes divideBasis to each range.
        initCalRanges(costAccountId);
        initSpAccountType();
        initSpCaldimension();
        initlongNumberDLM();
    }

    /**
     * Reads the separator from the parent property of the material group entity; when that
     * property is not a ParentBasedataProp the default "." is kept.
     */
    private void initlongNumberDLM() {
        DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        GroupProp group = (GroupProp) property;
        if (group instanceof ParentBasedataProp) {
            ParentBasedataProp p = (ParentBasedataProp) group;
            longNumberDLM = p.getLongNumberDLM();
        }
    }

    // 取出核算范围组
    private void initCalRanges(Long costAccountId) {
        // Only ranges of this account that are enabled ("1") and in status "C" are loaded.
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        // An account with no qualifying range stops construction with a business exception naming
        // it.
        if (calRangeMap.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围", "CostAccount_3", "fi-calx-algox"), costAccountName);
            throw new KDBizException(msg);
        }
        for (DynamicObject calRangeDym : calRangeMap.values()) {
            CalRange calRange = new CalRange(calRangeDym, divideBasis);
            // A range reporting isEmpty() becomes the fallback; if several do, the one iterated
            // last is kept. Either way the range is also indexed in rangeMap.
            if (calRange.isEmpty()) {
                this.emptyCalRange = calRange;
            } else {
                this.notEmptyCalRange.add(calRange);
            }
            this.rangeMap.put(calRange.getRangeId(), calRange);
        }
    }

    /**
     * 缓存物料及物料分组的特殊账户类型
     */
    private void initSpAccountType() {
        // The filter reaches the account through each setting's range, and enable and status are
        // checked on the setting itself, not on the range.
        QFilter filter = new QFilter("calrange.costaccount.id", "=", this.costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Map<Object, DynamicObject> accountTypeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_accounttype", filter.toArray());
        for (DynamicObject accountTypeObj : accountTypeMap.values()) {
            // 核算范围
            Object calRangeId = accountTypeObj.getDynamicObject("calrange").getPkValue();
            for (DynamicObject entry : accountTypeObj.getDynamicObjectCollection("entry")) {
                String accountType = entry.getString("accounttype");
                DynamicObject material = entry.getDynamicObject("material");
                // An entry with a material is keyed by material pk; any other entry is treated as
                // a group entry and must carry a material group. A later entry with the same key
                // overwrites the earlier value.
                if (material != null) {
                    this.spMaterialAccountType.put(calRangeId + "_" + material.getPkValue(), accountType);
                } else {
                    DynamicObject mGroup = entry.getDynamicObject("materialgroup");
                    this.spMGroupAccountType.put(calRangeId + "_" + mGroup.getString("longnumber"), accountType);
                }
            }
        }
    }

    /**
     * 缓存物料的特殊核算维度
     */
    private void initSpCaldimension() {
        QFilter filter = new QFilter("calrange.costaccount.id", "=", this.costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Map<Object, DynamicObject> caldimensionMap = BusinessDataServiceHelper.loadFromCache("cal_bd_materialdimension", filter.toArray());
        for (DynamicObject caldimensionMapObj : caldimensionMap.values()) {
            // 核算范围
            Object calRangeId = caldimensionMapObj.getDynamicObject("calrange").getPkValue();
            for (DynamicObject entry : caldimensionMapObj.getDynamicObjectCollection("entry")) {
                DynamicObject caldimension = entry.getDynamicObject("caldimension");
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    this.spMaterialCaldimension.put(calRangeId + "_" + material.getPkValue(), caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
                } else {
                    DynamicObject mGroup = entry.getDynamicObject("materialgroup");
                    this.spMGroupCaldimension.put(calRangeId + "_" + mGroup.getString("longnumber"), caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
                }
            }
        }
    }

    /**
     * 根据 CalRangeId、materialId、MGroupNo 取特殊账户类型，
     * 物料未配置时取最长匹配的物料分组配置
     */
    public String getSpAccountType(String calRangeId, String materialId, String mGroupNo) {
        // A material-specific setting wins; the group search runs only when it is absent and a
        // group number is given.
        String accountType = this.spMaterialAccountType.get(calRangeId + "_" + materialId);
        if (accountType == null) {
            if (mGroupNo == null) {
                return null;
            }
            // Keeps the group entry of this range whose long number is the longest one equal to
            // mGroupNo or a whole-level prefix of it. With separator ".", mGroupNo 01.02.03
            // matches keys R_01 and R_01.02, and 01.02 (length 5) beats 01 (length 2). R_01.0 does
            // not match, since 01.02.03 does not start with "01.0.". Equal lengths keep the first
            // entry met in HashMap order.
            int beforeLongNoLenth = 0;
            for (Map.Entry<String, String> entry : this.spMGroupAccountType.entrySet()) {
                // key[0] is the range id and key[1] the long number, as joined in
                // initSpAccountType.
                String[] key = entry.getKey().split("_");
                if (calRangeId.equals(key[0]) &&
                        (mGroupNo.startsWith(key[1] + longNumberDLM) || mGroupNo.equals(key[1])) &&
                        beforeLongNoLenth < key[1].length()) {
                    accountType = entry.getValue();
                    beforeLongNoLenth = key[1].length();
                }
            }
        }
        // Null when neither the material nor any group entry matches.
        return accountType;
    }

    /**
     * Same lookup as getSpAccountType over the dimension maps; returns the pk@text value built in
     * initSpCaldimension, or null.
     */
    public String getSpCaldimension(String calRangeId, String materialId, String mGroupNo) {
        String caldimension = this.spMaterialCaldimension.get(calRangeId + "_" + materialId);
        if (caldimension == null) {
            if (mGroupNo == null) {
                return null;
            }
            int beforeLongNoLenth = 0;
            for (Map.Entry<String, String> entry : this.spMGroupCaldimension.entrySet()) {
                String[] key = entry.getKey().split("_");
                if (calRangeId.equals(key[0]) &&
                        (mGroupNo.startsWith(key[1] + longNumberDLM) || mGroupNo.equals(key[1])) &&
                        beforeLongNoLenth < key[1].length()) {
                    caldimension = entry.getValue();
                    beforeLongNoLenth = key[1].length();
                }
            }
        }
        return caldimension;
    }

    public Long getDivideBasisID() {
        return divideBasisID;
    }

    /**
     * Null when none of the loaded ranges is empty.
     */
    public CalRange getEmptyCalRange() {
        return emptyCalRange;
    }

    public List<CalRange> getNotEmptyCalRange() {
        return notEmptyCalRange;
    }

    public String[] getDivideBasis() {
        return divideBasis;
    }

    /**
     * Returns the field itself, so changes by a caller show up in this account; getAllCalRangeId
     * returns the key set of this same map.
     */
    public Map<Long, CalRange> getRangeMap() {
        return rangeMap;
    }

    public Set<Long> getAllCalRangeId() {
        return rangeMap.keySet();
    }

    public Long getCalSystemId() {
        return calSystemId;
    }

    public Long getCalPolicyId() {
        return calPolicyId;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public Long getId() {
        return id;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getCurrentPeriod() {
        return currentPeriod;
    }
}
