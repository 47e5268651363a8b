/* Stand-in for the host platform: a form's model over a DynamicObject of its entity. A field is found by its key
 * in the header or in an entry (sub-entries under their parent's current row); setting a value sends
 * propertyChanged to the plug-ins unless the model is in init. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Treats a collection property as an entry only when its item type has no fbasedataid property;
 * such collections are stored as multi-select reference rows instead. A key of the form
 * entry.field in getValue reads that field from the entry's current or given row. Current rows are
 * stored per lower-cased entry name and default to 0. setValue fires propertyChanged only when the
 * before and after ids differ. New entry rows get a 1-based seq, and deleting rows renumbers the
 * remaining ones from 1.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> current = new HashMap<>();
    private final Set<String> changes = new LinkedHashSet<>();
    private int init;
    private boolean changed;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType().getProperty("fbasedataid") == null;
    }

    /** The header or entry type that holds the field, or null. */
    DynamicObjectType owner(String key) {
        return owner(type, key);
    }

    private static DynamicObjectType owner(DynamicObjectType t, String key) {
        IDataEntityProperty p = t.getProperties().get(key);
        if (p != null && !isEntry(p)) {
            return t;
        }
        for (IDataEntityProperty e : t.getProperties()) {
            DynamicObjectType found = isEntry(e) ? owner(((DynamicCollectionProperty) e).getItemType(), key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The type of an entry (at any level), or null. */
    DynamicObjectType entryType(String entry) {
        return entryType(type, entry);
    }

    private static DynamicObjectType entryType(DynamicObjectType t, String entry) {
        for (IDataEntityProperty e : t.getProperties()) {
            if (isEntry(e)) {
                DynamicObjectType item = ((DynamicCollectionProperty) e).getItemType();
                DynamicObjectType found = e.getName().equalsIgnoreCase(entry) ? item : entryType(item, entry);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    IDataEntityProperty property(String key) {
        DynamicObjectType t = owner(key);
        if (t == null) {
            throw new IllegalArgumentException("No field " + key + " on " + type.getName());
        }
        return t.getProperties().get(key);
    }

    private DynamicObjectCollection rows(DynamicObjectType entry) {
        DynamicObjectType parent = (DynamicObjectType) entry.getParent();
        DynamicObject owner = parent == type ? data : rows(parent).get(getEntryCurrentRowIndex(parent.getName()));
        return owner.getDynamicObjectCollection(entry.getName());
    }

    private DynamicObjectCollection rows(String entry) {
        DynamicObjectType t = entryType(entry);
        if (t == null) {
            throw new IllegalArgumentException("No entry " + entry + " on " + type.getName());
        }
        return rows(t);
    }

    private DynamicObject target(DynamicObjectType t, int row) {
        return t == type ? data : rows(t).get(row < 0 ? getEntryCurrentRowIndex(t.getName()) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            return target(entryType(key.substring(0, dot)), row).get(key.substring(dot + 1));
        }
        property(key);
        return target(owner(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = property(key);
        DynamicObjectType t = owner(key);
        int r = t == type ? 0 : row < 0 ? getEntryCurrentRowIndex(t.getName()) : row;
        DynamicObject o = target(t, r);
        Object before = plain(o, p);
        if (p instanceof DynamicCollectionProperty && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection c = o.getDynamicObjectCollection(key);
            c.clear();
            Collection<?> ids = value == null ? new ArrayList<>() : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            for (Object id : ids) {
                c.addNew().set("fbasedataid", id);
            }
        } else {
            o.set(key, value);
        }
        changed = true;
        changes.add(key);
        if (init == 0 && !Objects.equals(before, plain(o, p))) {
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r)});
            int level = init;
            try {
                view.fire(plugin -> plugin.propertyChanged(e));
            } finally {
                init = level;
            }
        }
    }

    /** A value as compared for a change: references and multi-select references by their ids. */
    private static Object plain(DynamicObject o, IDataEntityProperty p) {
        int i = o.getDynamicObjectType().indexOf(p);
        if (!(p instanceof DynamicCollectionProperty)) {
            return o.getRefId(i);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
            ids.add(row.getRefId(row.getDynamicObjectType().indexOf(row.getDynamicObjectType().getProperty("fbasedataid"))));
        }
        return ids;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rows(entry).get(row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return current.getOrDefault(entry.toLowerCase(), 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = rows(entry);
        rows.addNew().set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entry);
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry).clear();
        current.remove(entry.toLowerCase());
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changes);
    }
}
