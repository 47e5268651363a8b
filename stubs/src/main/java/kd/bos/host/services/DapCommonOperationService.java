/* Stand-in for the host platform: the ai app's DapCommonOperationService. The white list of bills its
 * accounting platform skips is that app's own concern; here no such app listens, so nothing changes. */
package kd.bos.host.services;

public final class DapCommonOperationService {
    private DapCommonOperationService() {
    }

    public static Object whiteListOperation(String entity, String operation, Object billIds, Object flag) {
        return null;
    }
}
