/* Stand-in for the host platform: OperationServiceHelper (ids or DynamicObjects). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] targets, OperateOption option) {
        return Operations.execute(operationKey, entity, targets, option);
    }
}
