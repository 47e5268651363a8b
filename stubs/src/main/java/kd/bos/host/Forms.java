/* Stand-in for the host platform: the start's form commands (open, list, set, newrow, select, click, do, link,
 * f7, show, close) on the open forms: a stack whose top is the current form; a shown child form goes on top and
 * `close` returns to the one below, which gets closedCallBack. A business exception a plug-in raises is shown
 * as the form's message and ends the command. */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class Forms {
    private static final Deque<FormView> STACK = new ArrayDeque<>();

    private Forms() {
    }

    public static void run(String cmd, List<String> args) {
        FormView v = STACK.peek();
        if (v == null && !"open".equals(cmd) && !"list".equals(cmd)) {
            throw new IllegalStateException("No form is open");
        }
        try {
            switch (cmd) {
                case "open": {
                    BillShowParameter p = new BillShowParameter();
                    p.setFormId(args.get(0));
                    open(params(p, args.subList(1, args.size())));
                    break;
                }
                case "list": {
                    ListShowParameter p = new ListShowParameter();
                    p.setBillFormId(args.get(0));
                    open(params(p, args.subList(1, args.size())));
                    break;
                }
                case "set":
                    v.set(args.get(0), args.get(1), row(args, 2));
                    break;
                case "newrow":
                    System.out.println("row " + v.model.createNewEntryRow(args.get(0)) + " of " + args.get(0));
                    break;
                case "select":
                    v.select(args);
                    break;
                case "click":
                    v.click(args.get(0));
                    break;
                case "do":
                    v.invokeOperation(args.get(0));
                    break;
                case "link":
                    v.link(args.get(0), Integer.parseInt(args.get(1)));
                    break;
                case "f7":
                    v.f7(args.get(0), row(args, 1));
                    break;
                case "show":
                    v.tick();
                    v.print();
                    break;
                case "close":
                    v.returnData = args.isEmpty() ? null : params(new FormShowParameter(), args).getCustomParams();
                    close(v);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command " + cmd);
            }
        } catch (KDException e) {
            FormView cur = STACK.isEmpty() ? v : STACK.peek();
            if (cur != null) {
                cur.show("message", e.getMessage());
            } else {
                System.out.println("message: " + e.getMessage());
            }
        }
    }

    private static int row(List<String> args, int i) {
        return args.size() > i ? Integer.parseInt(args.get(i)) : -1;
    }

    /** Custom params from k=v words; pkId also names a bill's row. */
    private static <T extends FormShowParameter> T params(T p, List<String> words) {
        for (String a : words) {
            int eq = a.indexOf('=');
            p.setCustomParam(a.substring(0, eq), unquote(a.substring(eq + 1)));
            if (p instanceof BillShowParameter && "pkId".equals(a.substring(0, eq))) {
                ((BillShowParameter) p).setPkId(a.substring(eq + 1));
            }
        }
        return p;
    }

    /** forms/<id>.json, or an empty form when there is none. */
    static JsonNode form(String id) {
        try (InputStream in = Forms.class.getClassLoader().getResourceAsStream("forms/" + id + ".json")) {
            return in == null ? Meta.JSON.createObjectNode() : Meta.JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("bad form " + id, e);
        }
    }

    /** Opens a form or list on top of the current one and sends it the open events. */
    static void open(FormShowParameter p) {
        FormView v = p instanceof ListShowParameter ? new ListForm((ListShowParameter) p) : new FormView(p, p.getFormId(), "plugins");
        STACK.push(v);
        System.out.println("opened " + v.describe() + (STACK.size() > 1 ? " (" + p.getOpenStyle().getShowType() + ")" : ""));
        try {
            v.start();
        } catch (RuntimeException e) {
            STACK.remove(v);
            throw e;
        }
        if (STACK.peek() == v) {
            v.print();
        }
    }

    /** beforeClosed; unless a plug-in cancels, the form closes and its opener's plug-in gets closedCallBack. */
    static void close(FormView v) {
        BeforeClosedEvent e = new BeforeClosedEvent(v);
        v.fire(p -> p.beforeClosed(e));
        if (e.isCancel() || !STACK.remove(v)) {
            return;
        }
        System.out.println("closed " + v.describe() + (STACK.isEmpty() ? "" : ", back to " + STACK.peek().describe()));
        CloseCallBack cb = v.getFormShowParameter().getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(cb.getActionId(), v.returnData));
        }
    }

    static String refEntity(IDataEntityProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            p = ((DynamicCollectionProperty) p).getItemType().getProperty("fbasedataid");
        }
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /** A word without the single quotes that keep it whole. */
    private static String unquote(String word) {
        return word.length() > 1 && word.startsWith("'") && word.endsWith("'") ? word.substring(1, word.length() - 1) : word;
    }

    /** A typed word as a field's value: null or empty is null; references by number or id, comma-separated for a
     * multi-select reference; other values as text, which the data entity converts. */
    static Object value(IDataEntityProperty p, String word) {
        String text = unquote(word);
        String ref = refEntity(p);
        if (text.isEmpty() || "null".equals(text) || ref == null) {
            return text.isEmpty() || "null".equals(text) ? null : text;
        }
        List<Object> ids = new ArrayList<>();
        for (String s : text.split(",")) {
            ids.add(refId(ref, s.trim()));
        }
        return p instanceof BasedataProp ? ids.get(0) : ids;
    }

    private static Object refId(String entity, String text) {
        MainEntityType t = Meta.entity(entity);
        if (t.findProperty("number") != null) {
            DynamicObjectCollection found = Orm.query(entity, "id", new QFilter[]{new QFilter("number", "=", text)}, null, -1);
            if (!found.isEmpty()) {
                return found.get(0).get("id");
            }
        }
        return t.getIdType() == String.class ? text : Long.valueOf(text);
    }

    /** A value as the runner prints it; a referenced row as number/name, or its id. */
    static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                items.add(text(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r));
            }
            return String.join(",", items);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            List<String> parts = new ArrayList<>();
            for (String k : new String[]{"number", "name"}) {
                String s = o.containsProperty(k) ? o.getString(k) : null;
                if (s != null && !s.isEmpty()) {
                    parts.add(s);
                }
            }
            return parts.isEmpty() ? String.valueOf(o.getPkValue()) : String.join("/", parts);
        }
        return Host.text(v).replaceAll("\\s*\\R\\s*", " ");
    }

    static String join(List<QFilter> filters) {
        List<String> texts = new ArrayList<>();
        filters.forEach(f -> texts.add(f.toString()));
        return String.join(" and ", texts);
    }

    /** Prints the entity's rows that pass the filters (the columns of forms/<entity>.json "listColumns", else its
     * number and name) and returns their ids in that order. */
    static List<Object> printRows(String entity, List<QFilter> filters) {
        List<String> cols = new ArrayList<>();
        form(entity).path("listColumns").forEach(c -> cols.add(c.asText()));
        if (cols.isEmpty()) {
            MainEntityType t = Meta.entity(entity);
            for (String k : new String[]{"number", "name"}) {
                if (t.findProperty(k) != null) {
                    cols.add(k);
                }
            }
        }
        DynamicObjectCollection rows = Orm.query(entity, "id" + (cols.isEmpty() ? "" : "," + String.join(",", cols)),
                filters.toArray(new QFilter[0]), "id", -1);
        System.out.println("  row | id" + (cols.isEmpty() ? "" : " | " + String.join(" | ", cols).replace('.', '_')));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            StringBuilder sb = new StringBuilder("  [").append(ids.size()).append("] ").append(r.get("id"));
            for (String c : cols) {
                sb.append(" | ").append(text(r.get(c)));
            }
            System.out.println(sb);
            ids.add(r.get("id"));
        }
        System.out.println("  (" + rows.size() + " rows)");
        return ids;
    }
}
