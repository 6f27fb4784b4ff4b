/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.orm;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.standin.host.Host;
import kd.bos.standin.meta.MetadataLoader;

/**
 * The plain operation engine: save (an empty bill number from the code rule), submit (billstatus B), unsubmit and unaudit (A), audit (C,
 * with auditor and audit date when the entity has them), delete, enable and disable (the
 * "enable" field). Other operations run the handler registered for "entity.op" or "*.op". After
 * the work (none of its own for an operation not named here) the operation plug-ins that the entity's
 * metadata names for the operation run, in order; an operation with neither work nor plug-ins fails
 * with a message naming it.
 */
public final class Operations {

    /** An operation's work on the entities; it fills the result. */
    public interface Handler {
        void execute(String entity, DynamicObject[] objects, OperateOption option, OperationResult result);
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    static {
        try {
            // the host's balance engine registers the operations updatebal and updatebal_reverse
            Class.forName("kd.bos.biz.balance.engine.BalanceUpdateManager");
        } catch (ClassNotFoundException e) {
            // a build without the balance engine
        }
    }

    private Operations() {
    }

    /** Registers the work of an operation for an entity ("*" for every entity). */
    public static void register(String entity, String operation, Handler handler) {
        HANDLERS.put(entity + "." + operation, handler);
    }

    public static OperationResult execute(String op, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        Handler h = HANDLERS.containsKey(entity + "." + op) ? HANDLERS.get(entity + "." + op) : HANDLERS.get("*." + op);
        try {
            if (h != null) {
                h.execute(entity, objects, option == null ? OperateOption.create() : option, result);
                return result;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<String> plugIns = MetadataLoader.operationPlugIns(entity, op);
            boolean own = true;
            switch (op) {
                case "save":
                    for (DynamicObject o : objects) {
                        if (type.getProperty("billstatus") != null && isBlank(o.getString("billstatus"))) {
                            o.set("billstatus", "A");
                        }
                        if (type.getProperty("billno") != null && isBlank(o.getString("billno"))) {
                            o.set("billno", CodeRuleServiceHelper.getNumber(entity, o, null));
                        }
                    }
                    break;
                case "submit":
                    setAll(objects, type, "billstatus", "B");
                    break;
                case "unsubmit":
                    setAll(objects, type, "billstatus", "A");
                    break;
                case "audit":
                    setAll(objects, type, "billstatus", "C");
                    setAll(objects, type, "auditor", RequestContext.get().getCurrUserId());
                    setAll(objects, type, "auditdate", new Date());
                    break;
                case "unaudit":
                    setAll(objects, type, "billstatus", "A");
                    setAll(objects, type, "auditor", null);
                    setAll(objects, type, "auditdate", null);
                    break;
                case "enable":
                    setAll(objects, type, "enable", "1");
                    break;
                case "disable":
                    setAll(objects, type, "enable", "0");
                    break;
                case "delete":
                    Object[] ids = new Object[objects.length];
                    for (int i = 0; i < objects.length; i++) {
                        ids[i] = objects[i].getPkValue();
                    }
                    OrmEngine.delete(type, Arrays.asList(ids));
                    result.getSuccessPkIds().addAll(Arrays.asList(ids));
                    return result;
                default:
                    if (plugIns.isEmpty()) {
                        result.setMessage("operation " + op + " of entity " + entity + " is not known to the stand-in");
                        result.addErrorInfo(new OperateInfo(op, result.getMessage(), null));
                        return result;
                    }
                    own = false;
            }
            if (own) {
                OrmEngine.save(objects);
            }
            // Only onPreparePropertys and afterExecuteOperationTransaction reach the plug-ins
            // here, after the entity's own work is saved. The Cosmic platform also raises
            // onAddValidators, beforeExecuteOperationTransaction, beginOperationTransaction and
            // endOperationTransaction, and runs the added validators. Plug-in code in those events
            // has no effect in this stub.
            for (String plugIn : plugIns) {
                AbstractOperationServicePlugIn p = Host.create(plugIn, AbstractOperationServicePlugIn.class);
                p.onPreparePropertys(new PreparePropertysEventArgs());
                p.afterExecuteOperationTransaction(new AfterOperationArgs(objects));
            }
            for (DynamicObject o : objects) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateInfo(op, String.valueOf(e.getMessage()), null));
        }
        return result;
    }

    private static void setAll(DynamicObject[] objects, MainEntityType type, String field, Object value) {
        if (type.getProperty(field) != null) {
            for (DynamicObject o : objects) {
                o.set(field, value);
            }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
