/* Stand-in for the host platform: LogServiceHelper, keeps the business operation log in memory. */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOG = Collections.synchronizedList(new ArrayList<>());

    public static void addLog(AppLogInfo info) {
        LOG.add(info);
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        LOG.addAll(infos);
    }
}
