/*
 * Reads an application parameter by key for one accounting organization through the platform
 * system-parameter service, returning it unconverted.
 */
package kd.fi.calx.algox.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamsHelper {

    /**
     * 按核算组织获取应用参数
     */
    public static Object getAppParam(long calOrg, String key) {
        Object intValue =
            SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrg, 0L, key);
        return intValue;
    }

}
