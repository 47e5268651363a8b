/*
 * Drives the difference-allocation wizard form. It keeps each entry row's dependent fields in step
 * as the user edits them, narrows the F7 lookup lists, and, when the alloc operation finishes,
 * turns the form into a DiffAllocParamter and starts allocation. On alloc, the parameter is built
 * and validated row by row. It is then checked against draft cost estimate bills and against
 * adjustment and standard-difference bills that already have vouchers, and any failure throws
 * KDBizException and stops the run. Otherwise a calx_diffallocrc record is saved and its id
 * written into the parameter before the service runs it as a background job or within the request.
 */
package kd.fi.calx.algox.diff.formplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocService;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.PermissionHelper;

/**
 * 差异分摊向导
 */
public class DiffAllocWizardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Logs under DiffAllocService's category; afterDoOperation is its only user, recording
     * failures before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(DiffAllocService.class);

    /**
     * Acts only on the alloc operation key. The order matters: buildDiffAllocParam must come first
     * because both checks and genAllocRecord read the entries and allocation model it fills, and
     * genAllocRecord must precede the service so the parameter already carries the record id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String opKey = event.getOperateKey();
        try {
            if ("alloc".equals(opKey)) {
                DiffAllocParamter param = buildDiffAllocParam();
                checkCostEstimateBill(param);
                checkStdBillVoucher(param);
                // 生成分摊记录
                genAllocRecord(param);
                DiffAllocService service = new DiffAllocService();
                // With runjob ticked, allocation is handed to allocByJob and the user only gets a
                // notice in the operation result; otherwise alloc runs inside this request.
                if(param.isRunJob()) {
                    service.allocByJob(param);

                    OperationResult result = event.getOperationResult();
                    result.setMessage(ResManager.loadKDString("差异分摊已进入后台运算，请稍后查看分摊结果。", "DiffAllocWizardPlugin_1", "fi-calx-algox", new Object[0]));
                } else {
                    service.alloc(param);
                }
            }

        } catch (KDBizException e) {
            // Business exceptions, including every validation failure thrown by the helpers above,
            // are logged and rethrown unchanged so the user sees their specific message.
            logger.error("差异分摊出现业务异常，请检查数据。", e);
            throw e;
        } catch (Exception e) {
             // Any other exception is logged with its stack and replaced by a generic business
             // exception, so the cause reaches the log but not the user.
             logger.error("差异分摊后台任务出现异常", e);
            throw new KDBizException(ResManager.loadKDString("差异分摊后台任务出现异常，请联系管理员。", "DiffAllocWizardPlugin_11", "fi-calx-algox", new Object[0]));
        }
    }

    /**
     * 构建并校验差异分摊参数
     */
    private DiffAllocParamter buildDiffAllocParam() {
        IDataModel model = this.getModel();
        DiffAllocParamter param = new DiffAllocParamter();
        // Start time and allocator come from the moment and user of this request, set before any
        // row is validated.
        param.setStartTime(new Date());
        param.setAlloctor(Long.valueOf(RequestContext.get().getUserId()));

        //页面基本参数
        String allocModel = (String)model.getValue("allocmodel");   //分摊模式
        param.setAllocModel(allocModel);

        String carryRule = (String)model.getValue("carryrule");   //尾差处理规则
        param.setCarryRule(carryRule);

        boolean isWriterpt = model.getDataEntity().getBoolean("iswriterpt");   //是否写入日志
        param.setWriterpt(isWriterpt);

        Boolean isWriteErrRpt = (Boolean)model.getValue("iswriteerrrpt");
        param.setWriteErrRpt(isWriteErrRpt);

        Boolean runJobRpt = (Boolean)model.getValue("runjob");
        param.setRunJob(runJobRpt);

        //明细
        param.setBatchInfo(String.valueOf(System.currentTimeMillis()));

        // Batch info above is simply the current time in milliseconds. An empty entry grid is
        // rejected here, before any row is read.
        int size = model.getEntryRowCount("entryentity");
        if(size == 0){
            throw new KDBizException(ResManager.loadKDString("请至少录入一条有效核算信息分录进行差异分摊。", "DiffAllocWizardPlugin_2", "fi-calx-algox", new Object[0]));
        }

        List<Long> costAccountIds = new ArrayList<>(16);
        // Each row must name a cost account and have a period; the first row lacking either aborts
        // the whole build, and the message gives its one-based number, so index 0 is reported as
        // row 1.
        for (int i = 0; i < size; i++) {
            DynamicObject costAccount = (DynamicObject)model.getValue("costaccount",i);
            if(costAccount == null){
                String msg = String.format(ResManager.loadKDString("请选择第%1$s行成本账簿进行差异分摊。", "DiffAllocWizardPlugin_16", "fi-calx-algox", new Object[0]), i + 1);
                throw new KDBizException(msg);
            }

            // data parameter
            Object diffAllocDims = ParamsHelper.getAppParam(costAccount.getLong("calorg.id"), "diffalloccols");
            // The diffalloccols app parameter is read from the row's accounting org; a later row
            // with a non-empty value overwrites an earlier one, so with several rows the last such
            // row decides the allocation dimensions.
            if (diffAllocDims != null && !diffAllocDims.toString().isEmpty()) {
                param.setAllocDims(diffAllocDims.toString());
            }

            DynamicObject costRange = (DynamicObject)model.getValue("calrange",i);
            // A row without a calculation range uses "0" as the range part of the entry key.
            String costRangeId ="0";
            if(costRange != null){
                costRangeId = costRange.getString("id");
            }

            DynamicObject periodObj = (DynamicObject)model.getValue("period",i);
            if(periodObj == null){
                String msg = String.format(ResManager.loadKDString("第%1$s行成本账簿尚未进行期间初始化。", "DiffAllocWizardPlugin_17", "fi-calx-algox", new Object[0]), i+1);
                throw new KDBizException(msg);
            }

            Set<Object> materialSet = getMaterialSet(i);
            // Entries are keyed as costAccountId@rangeId: account 100 with no range gives "100@0",
            // and with range 7 gives "100@7".
            param.addEntry(costAccount.getLong("id") + "@" + costRangeId, materialSet, new HashSet<>(), new ArrayList<>(1));

            Long calpolicyId = costAccount.getLong("calpolicy.id");
            // Amount precision comes from the currency of the cost account's calculation policy;
            // like the dimensions it is set on every row, so the last row's policy is the one that
            // remains.
            DynamicObject currencyDyc = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency.amtprecision",
                new QFilter("id", "=", calpolicyId).toArray());
            param.setPrecision(currencyDyc.getInt("currency.amtprecision"));

            costAccountIds.add(costAccount.getLong("id"));
        }

        // check diff alloc strategy for costaccounts
        Map<Long, String> DiffAllocStrategys = DiffAllocHelper.getDiffAllocStrategy(costAccountIds);
        // Runs after the loop, which has already rejected any row without a cost account;
        // checkDiffAllocStrategy reads the rows again and relies on that.
        this.checkDiffAllocStrategy(DiffAllocStrategys);
        return param;
    }

    /**
     * 按物料分类或物料从/物料至取得分录行的物料集合，均未录入时返回null
     */
    private Set<Object> getMaterialSet(int rowIndex) {
        DynamicObjectCollection materialGroupCol = (DynamicObjectCollection)getModel().getValue("matgroup",rowIndex);
        DynamicObjectCollection materialFromCol = (DynamicObjectCollection)getModel().getValue("matfrom",rowIndex);
        DynamicObject materialTo = (DynamicObject)getModel().getValue("matto",rowIndex);
        Set<Object> materialSet = null;
        // Material group takes precedence over the from/to range, and the range over a from-only
        // list; the first branch that applies decides the set and the other fields are ignored.
        if(materialGroupCol != null && !materialGroupCol.isEmpty()){
            QFilter groupFilter = null;
            for (DynamicObject materialGroup : materialGroupCol) {
                // Each selected group adds a prefix match on its long number, joined by OR, so any
                // group whose long number begins with a selected one also contributes its
                // materials.
                String longNumber = materialGroup.getDynamicObject("fbasedataid").getString("longnumber");
                if(groupFilter == null){
                    groupFilter = new QFilter("group.longnumber", "like",longNumber+"%");
                }
                else{
                    groupFilter.or("group.longnumber", "like",longNumber+"%");
                }
            }

            QFilter[] qFilters = groupFilter == null ? null : groupFilter.toArray();
            // Materials are found through bd_materialgroupdetail by their group's long number and
            // collected as Long ids.
            DynamicObjectCollection materialCol = QueryServiceHelper.query("bd_materialgroupdetail", "material.id", qFilters);
            materialSet = new HashSet<>();
            for (DynamicObject material : materialCol) {
                materialSet.add(material.getLong("material.id"));
            }

            // An empty result is treated as an error rather than as an empty filter, so a group
            // with no materials stops the wizard.
            if (materialSet == null || materialSet.isEmpty()) {
                throw new KDBizException(
                    ResManager.loadKDString("所选物料分类下没有物料。", "DiffAllocWizardPlugin_6", "fi-calx-algox", new Object[0]));
            }
        }
        else if(materialTo != null){
            // 物料至已录入时，物料从必须录入
            if(materialFromCol == null || materialFromCol.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("请选择物料从。", "DiffAllocWizardPlugin_7", "fi-calx-algox", new Object[0]));
            }

            // Only the first material in matfrom bounds the range; materialFromChange empties and
            // locks matto when more than one is chosen, so this branch normally sees a single
            // from-material.
            String fromMaterialNo = materialFromCol.get(0).getDynamicObject("fbasedataid").getString("number");
            String toMaterialNo = materialTo.getString("number");
            // The bounds compare material numbers as strings, inclusive at both ends: from M001 to
            // M050 takes M010 but not M060.
            QFilter materialFilter = new QFilter("number",">=",fromMaterialNo);
            materialFilter.and(new QFilter("number", "<=", toMaterialNo));
            // Matching materials come from the bd_material cache; only their primary keys are
            // kept, converted to Long through their string form.
            Set<Object> pkIds = BusinessDataServiceHelper.loadFromCache("bd_material", materialFilter.toArray()).keySet();
            if(pkIds.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("所选物料从-物料至下没有物料。", "DiffAllocWizardPlugin_8", "fi-calx-algox", new Object[0]));
            }
            materialSet = new HashSet<>(pkIds.size());
            for (Object pkId : pkIds) {
                materialSet.add(Long.valueOf(pkId.toString()));
            }
        }
        else if(materialFromCol != null && !materialFromCol.isEmpty()){
            // With matfrom alone, the set is exactly the ids of the selected materials.
            materialSet = new HashSet<>();
            for (DynamicObject material : materialFromCol) {
                materialSet.add(material.getLong("fbasedataid_id"));
            }
        }
        return materialSet;
    }

    /**
     * 事件：注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // All five fields are filtered in beforeF7Select.
        BasedataEdit costAccount = this.getControl("costaccount");
        // The same listener is registered on five basedata fields; beforeF7Select tells them apart
        // by property name and alters the lookup for calrange, costaccount, matfrom and matto,
        // leaving matgroup's lookup unchanged.
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit materialfrom = this.getControl("matfrom");
        materialfrom.addBeforeF7SelectListener(this);

        BasedataEdit materialto = this.getControl("matto");
        materialto.addBeforeF7SelectListener(this);

        BasedataEdit materialgroup = this.getControl("matgroup");
        materialgroup.addBeforeF7SelectListener(this);

        BasedataEdit calRange = this.getControl("calrange");
        calRange.addBeforeF7SelectListener(this);
    }

    /**
     * 事件：属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch takes its row from the first entry of the change set, writes dependent
        // fields between beginInit and endInit, and then calls updateView for that row's cells.
        String opKey = e.getProperty().getName();


        // 成本账簿变化时带出当前期间和核算组织，并清空核算范围
        if (opKey.equals("costaccount")) {
            ChangeData[] est = e.getChangeSet();
            int rowIndex = est[0].getRowIndex();

            DynamicObject costaccountInfo = (DynamicObject)getModel().getEntryRowEntity("entryentity", rowIndex)
                .getDynamicObject("costaccount");
            getModel().beginInit();
            if (costaccountInfo == null) {
                getModel().setValue("period", null, rowIndex);
                getModel().setValue("calorg", null, rowIndex);
            } else {
                // The period filled in is the account's current one; an account without a current
                // period is rejected before the row's period or org is changed.
                DynamicObject currentInfo = PeriodHelper.getCurrentPeriod(costaccountInfo.getLong("id"));
                if (currentInfo == null) {
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未初始化完成，不能执行差异分摊。", "DiffAllocWizardPlugin_18", "fi-calx-algox", new Object[0]), costaccountInfo.getString("name"));
                    throw new KDBizException(msg);
                }

                getModel().setValue("period", currentInfo.getLong("id"), rowIndex);
                getModel().setValue("calorg", costaccountInfo.getDynamicObject("calorg"), rowIndex);
            }

            // The calculation range is cleared in both cases because beforeF7Select offers only
            // ranges of the row's cost account, so a range chosen under the old account may not
            // belong to the new one.
            getModel().setValue("calrange", null, rowIndex);
            getView().updateView("calorg", rowIndex);
            getView().updateView("calrange", rowIndex);
            getView().updateView("period", rowIndex);
            getView().updateView("startdate", rowIndex);
            getView().updateView("enddate", rowIndex);
            getModel().endInit();
        }
        // 写入试算日志时勾选并显示写入试算日志失败记录，否则取消勾选并隐藏
        else if (opKey.equals("iswriterpt")) {
            // The linked iswriteerrrpt value is written on the data entity directly and refreshed
            // with updateView after endInit, so the error-log option can be on only while the log
            // option is on; buildDiffAllocParam later reads both.
            boolean cbxwriterpt = getModel().getDataEntity().getBoolean("iswriterpt");
            getModel().beginInit();
            if (cbxwriterpt) {
                getModel().getDataEntity().set("iswriteerrrpt", Boolean.TRUE);
                getView().setEnable(Boolean.TRUE, new String[]{"iswriteerrrpt"});
                getView().setVisible(Boolean.TRUE, new String[]{"iswriteerrrpt"});
            } else {
                getModel().getDataEntity().set("iswriteerrrpt", Boolean.FALSE);
                getView().setEnable(Boolean.FALSE, new String[]{"iswriteerrrpt"});
                getView().setVisible(Boolean.FALSE, new String[]{"iswriteerrrpt"});
            }
            getModel().endInit();
            getView().updateView("iswriteerrrpt");
        }
        else if (opKey.equals("matfrom")) {
            ChangeData[] changeSet = e.getChangeSet();
            // This branch guards against an empty change set, unlike the matgroup and matto
            // branches, which index the first change directly.
            if(changeSet != null && changeSet.length >0){
                int rowIndex = changeSet[0].getRowIndex();
                materialFromChange(rowIndex);
            }
        }
        else if (opKey.equals("matgroup")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().beginInit();
            // Picking a material group clears both range fields, since getMaterialSet would ignore
            // them anyway once a group is present.
            getModel().setValue("matfrom", null, rowIndex);
            getModel().setValue("matto", null, rowIndex);
            getModel().endInit();
            getView().updateView("matfrom", rowIndex);
            getView().updateView("matto", rowIndex);
        }
        else if (opKey.equals("matto")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().beginInit();
            // Setting matto clears the group, because a group would otherwise take precedence over
            // the range in getMaterialSet.
            getModel().setValue("matgroup", null, rowIndex);
            getModel().endInit();
            getView().updateView("matgroup", rowIndex);
        }
    }

    /**
     * 物料从变化时，清空物料分类并处理物料至的取值及可用性
     */
    private void materialFromChange(int rowIndex) {
        // Reads the new matfrom values from the row's entry object rather than from the change
        // set.
        DynamicObject entry = (DynamicObject)getModel().getEntryEntity("entryentity").get(rowIndex);
        DynamicObjectCollection materialFrom = entry.getDynamicObjectCollection("matfrom");
        int size = materialFrom.size();
        getModel().beginInit();
        getModel().setValue("matgroup",null,rowIndex);
        // Several from-materials make matfrom a plain list, so matto is emptied and locked for
        // this row and getMaterialSet takes the listed ids.
        if(size > 1){
            getModel().setValue("matto", null,rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"matto"});
        }
        else {
            if(materialFrom.size() == 1){
                // A single from-material is copied into matto by primary key, giving a
                // one-material range until the user widens it; with none selected matto is cleared
                // and re-enabled.
                getModel().setValue("matto", materialFrom.get(0).getDynamicObject("fbasedataid").getPkValue());
            }
            else{
                getModel().setValue("matto", null);
            }
            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"matto"});
        }

        getModel().endInit();
        getView().updateView("matto", rowIndex);
        getView().updateView("matgroup", rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        int rowIndex = event.getRow();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();

        // Ranges can be picked only after the row has a cost account, and the list is limited to
        // that account's ranges.
        if("calrange".equals(sourceID)){
            DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount",rowIndex);
            if(costAccount == null){
                throw new KDBizException(ResManager.loadKDString("请先录入成本账簿。", "DiffAllocWizardPlugin_12", "fi-calx-algox", new Object[0]));
            }

            QFilter qf = new QFilter("costaccount.id", "=", costAccount.getPkValue());

            // 只显示已审核且可用的核算范围
            qf.and(new QFilter("status","=","C"));
            qf.and(new QFilter("enable","=","1"));
            showParameter.getListFilterParameter().setFilter(qf);
        }
        else if("costaccount".equals(sourceID)){
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // Looks up the orgs this user may use for the wizard; a null result adds no org
            // condition, while a list restricts the query to those orgs.
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "calx_diffallocwizard", "0EMT+DL/XQ19");
            QFilter q = new QFilter("entry.costaccount.enable","=","1");
            q.and("entry.isenabled","=",true);
            if(list != null){
                q.and(new QFilter("org","in",list));
            }
            // Candidate accounts come from enabled cal_sysctrlentity entries whose cost account is
            // enabled, collected into a set so duplicates collapse.
            DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
            Set<Long> endInitCostAccountIds = new HashSet<>(16);
            for (DynamicObject info : sysEntitys) {
                endInitCostAccountIds.add(info.getLong("entry.costaccount"));
            }

            // When no account qualifies, the id = -1 filter is kept instead of an empty "in" list,
            // so the lookup is limited to that id rather than left unfiltered.
            QFilter qf = new QFilter("id", "=", -1L);
            if(!endInitCostAccountIds.isEmpty()){
                qf = new QFilter("id", "in", endInitCostAccountIds);
            }
            showParameter.getListFilterParameter().setFilter(qf);
        }
        else if("matfrom".equals(sourceID) || "matto".equals(sourceID)){
            // The material lookups are opened with setShowApproved(false), and no list filter is
            // set for them.
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter();
        }
    }

    /**
     * 生成表单对应的差异分摊记录
     *
     * @param param 差异分摊参数
     */
    private void genAllocRecord(DiffAllocParamter param) {
        DynamicObject allocRecord = BusinessDataServiceHelper.newDynamicObject("calx_diffallocrc");
        allocRecord.set("user", RequestContext.get().getUserId());
        allocRecord.set("starttime",new Date());
        allocRecord.set("status", "A");
        allocRecord.set("billstatus", "A");
        allocRecord.set("allocmodel", param.getAllocModel());
        // The record is saved once to obtain its generated id, which is written into the
        // parameter; the parameter, now carrying that id, is serialized to JSON into param_tag and
        // the record saved again. Reversing the steps would store a parameter without the record
        // id.
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{allocRecord});
        param.setAllocRecordId(((DynamicObject)result[0]).getLong("id"));
        allocRecord.set("param_tag", SerializationUtils.toJsonString(param));
        SaveServiceHelper.save(new DynamicObject[]{allocRecord});
    }

    /**
     * Check Diff Alloc Strategy for costaccounts
     */
    private void checkDiffAllocStrategy(Map<Long, String> DiffAllocStrategys) {
        // Walks the grid rows rather than the map, so a row whose account id has no strategy in
        // the map passes. Names of accounts whose strategy is ITEMIZED_REDUCT are collected, each
        // followed by a comma.
        IDataModel model = this.getModel();
        int size = model.getEntryRowCount("entryentity");
        StringBuilder error = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject costAccount = (DynamicObject)model.getValue("costaccount", i);
            if ("ITEMIZED_REDUCT".equals(DiffAllocStrategys.get(costAccount.getLong("id")))) {
                error.append(costAccount.getString("name")).append(",");
            }
        }
        // The trailing comma is dropped: accounts A and B build "A,B," and the message shows
        // "A,B", so all offending accounts are reported in one exception.
        if (error.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("成本账簿%1$s的差异还原策略为分项还原，不能执行差异分摊。", "DiffAllocWizardPlugin_26", "fi-calx-algox", new Object[0]), error.substring(0, error.length() - 1)));
        }
    }

    /**
     * 差异分摊前校验核算组织在分摊期间内的成本估算单：
     * 存在暂存状态的单据时列出单据编号并中止差异分摊
     */
    private void checkCostEstimateBill(DiffAllocParamter param) {
        // A missing parameter or one without entries has nothing to check.
        if (param == null || param.getEntityEntry() == null || param.getEntityEntry().isEmpty()) {
            return;
        }

        // 1.收集所有的核算组织
        Set<Long> calOrgs = new HashSet<>(param.getEntityEntry().size());
        Date periodStart = null;
        Date periodEnd = null;
        // One query covers all entries: orgs are gathered into a set and the date window runs from
        // the earliest entry start to the latest entry end. With entries S1–E1 and S2–E2, S1
        // before S2 and E1 before E2, the window is S1 to E2.
        for (Map.Entry<String, DiffAllocParamterEntry> entry : param.getEntityEntry().entrySet()) {
            calOrgs.add(entry.getValue().getCalOrgId());

            if (periodStart == null || periodStart.compareTo(entry.getValue().getStartDate()) > 0) {
                periodStart = entry.getValue().getStartDate();
            }

            if (periodEnd == null || periodEnd.compareTo(entry.getValue().getEndDate()) < 0) {
                periodEnd = entry.getValue().getEndDate();
            }
        }

        // 2.查询核算组织在期间内暂存的估算单
        QFilter filter = new QFilter("calorg", "in", calOrgs);
        // Only bills whose estimatedate lies inside that window, inclusive at both ends, and whose
        // billstatus is "A" are loaded, with just billno selected.
        filter.and(new QFilter("estimatedate", ">=", periodStart));
        filter.and(new QFilter("estimatedate", "<=", periodEnd));
        filter.and(new QFilter("billstatus", "=", "A"));
        DynamicObject[] costEstimateBills = BusinessDataServiceHelper.load("cal_costestimatebill",
            "billno", filter.toArray());
        // 无估算单直接通过校验
        if (costEstimateBills == null || costEstimateBills.length < 1) {
            return;
        }

        // 单据编号字符串
        StringBuilder billnos = new StringBuilder();
        // Each number is appended behind a full-width comma; substring(1) later drops the leading
        // one, so bills X and Y read as X's entry, comma, Y's entry.
        for (DynamicObject bill : costEstimateBills) {
            String msg = String.format(ResManager.loadKDString("单据编号：%1$s", "DiffAllocWizardPlugin_14", "fi-calx-algox", new Object[0]), bill.getString("billno"));
            billnos.append("，").append(msg);
        }

        // 存在暂存的单据则提示
        if (billnos.length() > 1) {
            // billnos is non-empty whenever a bill was found, so any matching bill in the window
            // aborts the allocation with every number listed.
            String msg = String.format(ResManager.loadKDString("请先处理当期费用暂估单，进行费用暂估或者上查暂估应付单做反审核操作：%1$s", "DiffAllocWizardPlugin_15", "fi-calx-algox", new Object[0]), billnos.substring(1));
            throw new KDBizException(msg);
        }
    }

    private void checkStdBillVoucher(DiffAllocParamter param) {
        // isgroupdiffbill is read as a string, and only the exact text "true" turns on group mode,
        // which decides where the material condition sits on cal_costdiffgroupbill.
        boolean isGroup =
            "true".equals(CalDbParamServiceHelper.getString("isgroupdiffbill", null)) ? true
                : false;
        if (param == null || param.getEntityEntry() == null || param.getEntityEntry().isEmpty()) {
            return;
        }
        // 逐个分录检查已生成凭证的成本调整单和标准成本差异单
        StringJoiner stringJoiner = new StringJoiner("；");
        // Every entry is checked against its own org, cost account and period; problems from all
        // entries are gathered and reported together rather than stopping at the first.
        for (Map.Entry<String, DiffAllocParamterEntry> entryEntry : param.getEntityEntry()
            .entrySet()) {
            StringBuilder errorMsg = new StringBuilder();
            DiffAllocParamterEntry entry = entryEntry.getValue();
            QFilter filter = new QFilter("calorg", "=", entry.getCalOrgId());
            filter.and("costaccount", "=", entry.getCostAccountId());
            filter.and("period", "=", entry.getPeriodId());
            filter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z", "G"));
            filter.and("isvoucher", "=", true);

            // A second filter with the same base conditions is built because the material
            // condition differs: adjustment bills match materials on their entry rows, while group
            // difference bills match on the header material in group mode and on entry rows
            // otherwise.
            QFilter grpFilter = new QFilter("calorg", "=", entry.getCalOrgId());
            grpFilter.and("costaccount", "=", entry.getCostAccountId());
            grpFilter.and("period", "=", entry.getPeriodId());
            grpFilter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z", "G"));
            grpFilter.and("isvoucher", "=", true);
            // Without a material set the check spans all such bills of the account and period.
            if (entry.getMatIdSet() != null && !entry.getMatIdSet().isEmpty()) {
                filter.and("entryentity.material", "in", entry.getMatIdSet());
                if (isGroup) {
                    grpFilter.and("material", "in", entry.getMatIdSet());
                } else {
                    grpFilter.and("entryentity.material", "in", entry.getMatIdSet());
                }
            }
            boolean adjustVoucherExist = QueryServiceHelper.exists("cal_costadjustbill",
                new QFilter[] {filter});
            boolean stdVoucherExist = QueryServiceHelper.exists("cal_costdiffgroupbill",
                new QFilter[] {grpFilter});
            // Entries with neither kind of vouchered bill add nothing to the message.
            if (!stdVoucherExist && !adjustVoucherExist) {
                continue;
            }
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "number",
                new QFilter[] {new QFilter("id", "=", entry.getCostAccountId())});
            // Account number and name are joined as "number /name" in the message; when both bill
            // types exist they are listed with a separator between them.
            String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】对应的", "DiffAllocWizardPlugin_20", "fi-calx-algox", new Object[0]), costAccountDy.getString("number") + " /" + entry.getCostAccountName());
            errorMsg.append(msg);
            if (stdVoucherExist) {
                errorMsg.append(ResManager.loadKDString("标准成本差异单", "DiffAllocWizardPlugin_22", "fi-calx-algox", new Object[0]));
            }
            if (adjustVoucherExist) {
                if (stdVoucherExist) {
                    errorMsg.append("、");
                }
                errorMsg.append(ResManager.loadKDString("成本调整单", "DiffAllocWizardPlugin_23", "fi-calx-algox", new Object[0]));
            }
            errorMsg.append(ResManager.loadKDString("已生成凭证，请删除相关凭证后再执行差异分摊。", "DiffAllocWizardPlugin_24", "fi-calx-algox", new Object[0]));
            stringJoiner.add(errorMsg.toString());
        }
        // The joiner has no prefix or suffix, so its text is empty only when no entry added a
        // message; otherwise all messages, separated by full-width semicolons, go into one
        // exception.
        if (stringJoiner.toString().length() > 0) {
            throw new KDBizException(ResManager.loadKDString(stringJoiner.toString(), "DiffAllocWizardPlugin_25", "fi-calx-algox", new Object[0]));
        }
    }
}
