/*
 * Hands the unallocated-difference cost adjustment to one of two helpers based on a database
 * parameter. It creates a new helper instance on each call.
 */
package kd.fi.calx.algox.diff.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 无需归集差异类型的 帮助类
 */
public class UnDiffAllocWizardCostAdjustHelper {
    private static final Log logger = LogFactory.getLog(UnDiffAllocWizardCostAdjustHelper.class);

    /**
     * Example: a parameter value of 1 runs NewUnDiffAllocStdBillHelper, while 0, 2 or any other
     * value runs OldUnDiffAllocStdBillHelper. Both receive the same arguments.
     */
    public void dealUnDiffAllocWizardCostAdjust(DiffAllocParamterEntry paramEntry,DiffAllocParamter param) {
        //未归集差异分摊标准成本调整单模型，1为新模型，其余走旧模型
        int undifftandmodel = CalDbParamServiceHelper.getInteger(CalDbParamConstant.UNDIFF_STANDARD_MODEL);
        // Logs the parameter value before branching, which shows which model ran.
        logger.info("UnDiffAllocWizardCostAdjustHelper undifftandmodel="+undifftandmodel);
        if (undifftandmodel == 1) {
            NewUnDiffAllocStdBillHelper newUnDiffAllocStdBillHelper = new NewUnDiffAllocStdBillHelper();
            newUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust(paramEntry,param);
        } else {
            OldUnDiffAllocStdBillHelper  oldUnDiffAllocStdBillHelper = new OldUnDiffAllocStdBillHelper();
            oldUnDiffAllocStdBillHelper.dealUnDiffAllocWizardCostAdjust(paramEntry,param);
        }
    }
}
