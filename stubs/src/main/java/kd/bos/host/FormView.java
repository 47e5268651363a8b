/* Stand-in for the host platform: a form's view: its plug-ins (from forms/<formId>.json), model, controls, page
 * cache, operations, and what it shows (printed, one line each, and recalled by the next `show`). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Imitates a form's client side for the runner: the constructor reads the form's JSON, picks its
 * entity and model, and creates each listed plug-in by class name with this view attached. start
 * sends initialize and registerListener, then loads the row named by pkId or fires
 * afterCreateNewData, then afterBindData. Controls are made on the first getControl, keyed in
 * lower case, with their kind taken from the form's controls or guessed from the model property.
 * set, select, click, link and f7 turn commands into plug-in events, and a pending confirm takes
 * the next click that names a MessageBoxResult. Visibility, enablement, page cache and shown lines
 * are only recorded, and printState prints them and then clears the shown lines.
 */
public class FormView implements IFormView {
    protected final String formId;
    protected final JsonNode form;
    protected final FormShowParameter param;
    private final String entityId;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final List<String> shown = new ArrayList<>();
    protected final Set<AbstractFormPlugin> itemListeners = new LinkedHashSet<>();
    private ConfirmCallBackListener confirm;
    Object returnData;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    protected FormView(FormShowParameter param, String formId, String pluginsKey) {
        this.param = param;
        this.formId = formId;
        this.form = Forms.form(formId);
        this.entityId = form.path("entity").asText(formId);
        JsonNode meta = Meta.json(entityId);
        this.model = new FormModel(this, meta != null && meta.has("table") ? Meta.entity(entityId) : new MainEntityType(entityId));
        for (JsonNode c : form.path(pluginsKey)) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(c.asText()).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + c.asText() + " of " + formId, e);
            }
        }
    }

    /** Sends an event to every plug-in of the form, in their order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        itemListeners.add(plugin);
    }

    /** The open events: initialize, registerListener, the data (loaded by pkId, or new), afterBindData. */
    protected void start() {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (pk() != null) {
            reload();
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.afterBindData(e));
    }

    private Object pk() {
        return param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
    }

    private void reload() {
        MainEntityType t = Meta.entity(entityId);
        Object pk = t.getIdType() == String.class ? pk().toString() : Long.valueOf(pk().toString());
        DynamicObject[] found = Orm.load(t, java.util.Collections.singletonList(pk));
        if (found.length == 0) {
            throw new IllegalArgumentException("No " + entityId + " row " + pk);
        }
        model.setData(found[0]);
    }

    protected String describe() {
        return "form " + formId + (pk() == null ? "" : " " + pk());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> newControl(key));
    }

    protected Control newControl(String key) {
        String kind = form.path("controls").path(key).asText(null);
        if (kind == null) {
            DynamicObjectType entry = model.entryType(key);
            DynamicObjectType owner = model.owner(key);
            IDataEntityProperty p = owner == null ? null : owner.getProperties().get(key);
            kind = entry != null ? (entry.getParent() == model.getDataEntity().getDynamicObjectType() ? "EntryGrid" : "SubEntryGrid")
                    : p instanceof BasedataProp || p instanceof DynamicCollectionProperty ? "BasedataEdit"
                    : p != null && p.getPropertyType() == String.class ? "TextEdit" : "Control";
        }
        switch (kind) {
            case "Button":
                return new Button(this, key);
            case "Label":
                return new Label(this, key);
            case "ProgressBar":
                return new ProgressBar(this, key);
            case "EntryGrid":
                return new EntryGrid(this, key);
            case "SubEntryGrid":
                return new SubEntryGrid(this, key);
            case "BasedataEdit":
                return new BasedataEdit(this, key);
            case "TextEdit":
                return new TextEdit(this, key);
            default:
                return new Control(this, key);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    private static void flag(Set<String> set, boolean on, String key) {
        if (on) {
            set.add(key);
        } else {
            set.remove(key);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            flag(hidden, !visible, k);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            flag(disabled, !enable, k);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            flag(disabled, !enable, k + "@" + row);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Forms.open(parameter);
    }

    void show(String kind, String text) {
        String line = kind + ": " + text;
        System.out.println(line);
        shown.add(line);
    }

    @Override
    public void showMessage(String msg) {
        show("message", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error notification", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success", msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons) {
        confirm = listener;
        List<String> answers = new ArrayList<>();
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (buttons == null || buttons.containsKey(r.getValue())) {
                answers.add("click " + r.name().toLowerCase() + (buttons == null ? "" : " = " + buttons.get(r.getValue())));
            }
        }
        show("confirm", msg.replaceAll("\\s+", " ") + (detail == null || detail.isEmpty() ? "" : " [" + detail + "]") + " (" + String.join("; ", answers) + ")");
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    /** Runs an operation of the form: "refresh" reloads the data; a donothing operation without plug-ins just
     * succeeds; any other goes to Operations.execute on the form's entity. Then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String opKey) {
        JsonNode op = form.path("operations").path(opKey);
        OperationResult result;
        if ("refresh".equals(opKey)) {
            if (pk() != null) {
                reload();
            }
            result = new OperationResult();
        } else if (op.isMissingNode()) {
            throw new IllegalArgumentException("No operation " + opKey + " on " + formId);
        } else if ("donothing".equals(op.path("type").asText()) && !op.has("plugins")) {
            result = new OperationResult();
        } else {
            result = Operations.execute(opKey, entityId, targets(), OperateOption.create());
        }
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(opKey, result);
        fire(p -> p.afterDoOperation(e));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            show("operation error", info.getMessage());
        }
        if (result.isSuccess() && result.getMessage() != null) {
            show("message", result.getMessage());
        }
        return result;
    }

    protected Object[] targets() {
        return new Object[]{model.getDataEntity()};
    }

    /**
     * Empty here, unlike the platform's updateView, which pushes model changes to the client; this
     * view's print reads the model directly each time instead.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    // ------------------------------------------------------------------ the start's commands

    protected void set(String field, String text, int row) {
        IDataEntityProperty p = model.property(field);
        if (row >= 0) {
            model.setEntryCurrentRowIndex(model.owner(field).getName(), row);
        }
        model.setValue(field, Forms.value(p, text), row);
    }

    protected void select(List<String> args) {
        boolean named = !args.get(0).matches("-?\\d+");
        String entry = named ? args.get(0) : firstEntry();
        int[] rows = args.subList(named ? 1 : 0, args.size()).stream().mapToInt(Integer::parseInt).toArray();
        EntryGrid grid = getControl(entry);
        grid.selectRows(rows);
        if (rows.length > 0) {
            RowClickEvent e = new RowClickEvent(grid, rows[0]);
            for (RowClickEventListener l : grid.getRowClickListeners()) {
                l.entryRowClick(e);
            }
        }
    }

    private String firstEntry() {
        for (IDataEntityProperty p : model.getDataEntity().getDynamicObjectType().getProperties()) {
            if (FormModel.isEntry(p)) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException(formId + " has no entry");
    }

    protected void click(String key) {
        if (confirm != null) {
            for (MessageBoxResult r : MessageBoxResult.values()) {
                if (r.name().equalsIgnoreCase(key)) {
                    ConfirmCallBackListener l = confirm;
                    confirm = null;
                    l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(l.getCallBackId(), r));
                    return;
                }
            }
        }
        Control c = getControl(key);
        if (!c.getClickListeners().isEmpty()) {
            EventObject e = new EventObject(c);
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(e);
            }
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, key);
        itemListeners.forEach(p -> p.beforeItemClick(before));
        ItemClickEvent click = new ItemClickEvent(c, key);
        itemListeners.forEach(p -> p.itemClick(click));
    }

    protected void link(String field, int row) {
        model.property(field);
        String entry = model.owner(field).getName();
        EntryGrid grid = getControl(entry);
        model.setEntryCurrentRowIndex(entry, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : grid.getHyperClickListeners()) {
            l.hyperLinkClick(e);
        }
    }

    protected void f7(String field, int row) {
        IDataEntityProperty p = model.property(field);
        DynamicObjectType owner = model.owner(field);
        boolean header = owner == model.getDataEntity().getDynamicObjectType();
        if (row >= 0 && !header) {
            model.setEntryCurrentRowIndex(owner.getName(), row);
        }
        BasedataEdit edit = getControl(field);
        String ref = Forms.refEntity(p);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(ref);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, header ? 0 : model.getEntryCurrentRowIndex(owner.getName()), list);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        System.out.println("f7 " + field + " (" + ref + "): filter " + (filters.isEmpty() ? "none" : Forms.join(filters)));
        Forms.printRows(ref, filters);
    }

    void tick() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar) {
                ((ProgressBar) c).tick();
            }
        }
    }

    protected void print() {
        System.out.println(describe() + ":");
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (!FormModel.isEntry(p)) {
                System.out.println("  " + p.getName() + ": " + Forms.text(data.get(p.getName())));
            }
        }
        printEntries(data, "  ");
        printState();
    }

    private static void printEntries(DynamicObject o, String indent) {
        for (IDataEntityProperty e : o.getDynamicObjectType().getProperties()) {
            if (!FormModel.isEntry(e)) {
                continue;
            }
            int i = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(e.getName())) {
                StringBuilder sb = new StringBuilder(indent).append(e.getName()).append('[').append(i++).append("]:");
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    String v = FormModel.isEntry(p) || "id".equals(p.getName()) || "seq".equals(p.getName()) ? "" : Forms.text(row.get(p.getName()));
                    if (!v.isEmpty() && !"null".equals(v)) {
                        sb.append(' ').append(p.getName()).append('=').append(v);
                    }
                }
                System.out.println(sb);
                printEntries(row, indent + "  ");
            }
        }
    }

    protected void printState() {
        if (param instanceof BillShowParameter && ((BillShowParameter) param).getStatus() != null) {
            System.out.println("  opened in " + ((BillShowParameter) param).getStatus());
        }
        if (!hidden.isEmpty()) {
            System.out.println("  hidden: " + String.join(", ", hidden));
        }
        if (!disabled.isEmpty()) {
            System.out.println("  disabled: " + String.join(", ", disabled));
        }
        for (Control c : controls.values()) {
            if (c instanceof Label || c instanceof ProgressBar) {
                System.out.println("  " + c.getKey() + ": " + (c instanceof Label ? ((Label) c).getText() : c));
            } else if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                System.out.println("  selected " + c.getKey() + ": " + Arrays.toString(((EntryGrid) c).getSelectRows()));
            }
        }
        if (!cache.isEmpty()) {
            System.out.println("  page cache: " + cache);
        }
        for (String s : shown) {
            System.out.println("  shown " + s);
        }
        shown.clear();
        if (confirm != null) {
            System.out.println("  waiting for the confirm's answer");
        }
    }
}
