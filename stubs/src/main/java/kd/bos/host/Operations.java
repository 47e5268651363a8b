/* Stand-in for the host platform: runs operations (save, submit, unsubmit, audit, unaudit, delete, and the
 * op plug-ins that forms/<entity>.json registers under "operations") on stored entities. An operation of
 * another app (a key that is none of these and has no plug-in here) succeeds and changes nothing. */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class Operations {
    private static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private Operations() {
    }

    /** Runs operation opKey of the entity on the given ids or DynamicObjects. */
    public static OperationResult execute(String opKey, String entity, Object[] targets, OperateOption option) {
        JsonNode op = form(entity).path("operations").path(opKey);
        String type = op.path("type").asText(TYPES.contains(opKey) ? opKey : "donothing");
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        for (Object t : targets == null ? new Object[0] : targets) {
            ids.add(t instanceof DynamicObject ? ((DynamicObject) t).getPkValue() : t);
        }
        if ("donothing".equals(type) && op.path("plugins").size() == 0) {
            result.getSuccessPkIds().addAll(ids);
            return result;
        }
        MainEntityType t = Meta.entity(entity);
        for (int i = 0; i < ids.size(); i++) {
            Object id = ids.get(i);
            ids.set(i, t.getIdType() == String.class ? String.valueOf(id) : (Object) (id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString())));
        }
        DynamicObject[] rows = "save".equals(type) ? Arrays.copyOf(targets, targets.length, DynamicObject[].class) : Orm.load(t, ids);
        if (!"save".equals(type)) {
            List<Object> found = new ArrayList<>();
            for (DynamicObject r : rows) {
                found.add(r.getPkValue());
            }
            for (Object id : ids) {
                if (!found.contains(id)) {
                    result.getAllErrorOrValidateInfo().add(new OperateInfo(id, "No " + entity + " " + id));
                }
            }
        }
        Database.Frame tx = Database.begin(false);
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (JsonNode p : op.path("plugins")) {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(p.asText()).getDeclaredConstructor().newInstance());
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(rows);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            apply(type, t, rows);
            for (DynamicObject r : rows) {
                result.getSuccessPkIds().add(r.getPkValue());
            }
        } catch (Exception e) {
            Database.markRollback(tx);
            LogFactory.getLog(Operations.class).error(opKey + " of " + entity + " failed", e);
            String msg = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause().toString() : e.getMessage();
            result.getAllErrorOrValidateInfo().add(new OperateInfo(null, msg));
            result.setMessage(msg);
        } finally {
            Database.end(tx);
        }
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage(opKey + " of " + entity + ": " + result.getSuccessPkIds().size() + " done, "
                    + result.getAllErrorOrValidateInfo().size() + " failed");
        }
        return result;
    }

    private static void apply(String type, MainEntityType t, DynamicObject[] rows) {
        if ("delete".equals(type)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject r : rows) {
                ids.add(r.getPkValue());
            }
            if (!ids.isEmpty()) {
                Orm.delete(t, new QFilter[]{new QFilter("id", "in", ids)});
            }
            return;
        }
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : null;
        for (DynamicObject r : rows) {
            if (status != null && r.containsProperty("billstatus")) {
                r.set("billstatus", status);
            }
            if (("audit".equals(type) || "unaudit".equals(type)) && r.containsProperty("auditor")) {
                r.set("auditor", "audit".equals(type) ? RequestContext.get().getUserId() : null);
            }
            if (("audit".equals(type) || "unaudit".equals(type)) && r.containsProperty("auditdate")) {
                r.set("auditdate", "audit".equals(type) ? new Date() : null);
            }
        }
        if (!"donothing".equals(type)) {
            Orm.save(rows);
        }
    }

    /** forms/<name>.json, or an empty node. */
    static JsonNode form(String name) {
        try (InputStream in = Operations.class.getClassLoader().getResourceAsStream("forms/" + name + ".json")) {
            return in == null ? Meta.JSON.createObjectNode() : Meta.JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("bad form file " + name, e);
        }
    }
}
