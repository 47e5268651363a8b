/*
 * Adds bills to or removes them from a whitelist through the remote whiteListOperation service,
 * sending entity number, bill ids, an action and a flag.
 */
package kd.fi.calx.algox.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

public class WhiteListHelper {
    /**
     * A null or empty id list makes no call.
     */
    public static void writeWhiteList(String entityNumber, List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // 增加单据白名单
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService",
            "whiteListOperation", new Object[] {entityNumber, "audit", billIds, 1});

    }

    /**
     * Uses "unaudit" with flag 0, where writeWhiteList uses "audit" with 1.
     */
    public static void deleteWhiteList(String entityNumber, List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // 删除单据白名单
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService",
            "whiteListOperation", new Object[] {entityNumber, "unaudit", billIds, 0});

    }

}
