package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's operation service: runs the operation the host side
 * registered for a key on each bill (it answers null when it succeeds, else an error), saves the
 * bills that succeeded, and reports their ids and the errors. An unregistered key fails for
 * every bill.
 */
public final class OperationServiceHelper {
    private static final Map<String, BiFunction<DynamicObject, OperateOption, String>> OPERATIONS =
            new ConcurrentHashMap<>();

    private OperationServiceHelper() {
    }

    /** Host-side setup: the operation of a key. */
    public static void register(String opKey, BiFunction<DynamicObject, OperateOption, String> operation) {
        OPERATIONS.put(opKey, operation);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = DataStore.find(entity, new QFilter[] { new QFilter("id", "in", ids) });
        return executeOperate(opKey, entity, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        BiFunction<DynamicObject, OperateOption, String> operation = OPERATIONS.get(opKey);
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String error = operation == null ? "operation " + opKey + " is not registered" : operation.apply(bill, option);
            if (error == null) {
                DataStore.save(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                errors.add(bill.getString("billno") + ": " + error);
            }
        }
        result.setSuccess(errors.isEmpty());
        result.setMessage(String.join("; ", errors));
        return result;
    }
}
