/*
 * Passes the whole input of a save or an operation to a single platform call and returns that
 * call's result unchanged.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchExcuteHelper {


    /**
     * Converts the list to an array, saves all of it in one call and casts the result to
     * DynamicObject[].
     */
    public static DynamicObject[] batchSave(List<DynamicObject> objects, int batchSize, int threadNum) {
        DynamicObject[] infos = (DynamicObject[]) SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        return infos;
    }


    /**
     * Runs the named operation on every entity in one executeOperate call and returns its result.
     */
    public static OperationResult batchOperationexecuteOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option, int batchSize, int threadNum) {
        OperationResult operResult = OperationServiceHelper.executeOperate(operationKey,entityNumber,dataEntities,option);
        return operResult;
    }

}
