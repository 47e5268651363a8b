/*
 * Reads database parameters to report the accounting group model. isNewGroupModel is true when
 * either the business-group switch or the new-model switch is on; isBizGroupModel checks the
 * business-group switch alone.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 核算模型工具类
 */
public class AcctGroupModelHelper {

    /**
     * 是否新的核算模型：开关“新核算核算模型”或“行业核算模型”
     *
     * @return
     */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL)
                || CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTGROUP_NEWMODEL);
    }

    /**
     * 是否行业核算模型
     *
     * @return
     */
    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
    }

}
