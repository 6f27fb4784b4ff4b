/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.orm.OrmEngine;
import kd.bos.standin.orm.Operations;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Runs an entity operation (save, submit, audit, unaudit, delete, ...) through the operation engine. */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        return Operations.execute(operationKey, entityName, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks) {
        return executeOperate(operationKey, entityName, pks, OperateOption.create());
    }

    /** The entities with these ids are read, then the operation runs on them. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        DynamicObject[] objects;
        try {
            objects = OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks));
        } catch (RuntimeException e) {
            OperationResult result = new OperationResult();
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateInfo(operationKey, String.valueOf(e.getMessage()), null));
            return result;
        }
        return Operations.execute(operationKey, entityName, objects, option);
    }
}
