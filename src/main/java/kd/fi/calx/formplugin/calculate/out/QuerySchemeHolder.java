/*
 * initSchemesList fills the grid. After that, the selected grid row decides which scheme the other
 * calls act on; its schemeid is 0 until the row has been saved. saveScheme serializes a detached
 * copy of the form. setScheme turns the stored text back into an object through QuerySchemeHelper
 * and copies it into the live form. copyValues is shared by load, save and reset and always skips
 * id and scheme_entry, so loading a scheme never overwrites the scheme list.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalEntityConstant;
import kd.fi.calx.algox.helper.QuerySchemeHelper;

/**
 * 计算方案
 * Lists the form's cal_query_scheme rows in scheme_entry (schemeid, schemename) and moves the form's values into
 * and out of a scheme. A scheme keeps the form's values, scheme_entry excepted, as schemestr_tag JSON whose
 * "custfilters" holds the serialized form object, the shape QuerySchemeHelper reads.
 */
public class QuerySchemeHolder {

    /**
     * The entry key and the grid control key are the same name, and this entry is left out of
     * every copy.
     */
    private static final String SCHEME_ENTRY = "scheme_entry";

    private final IFormView view;

    public QuerySchemeHolder(IFormView view) {
        this.view = view;
    }

    /**
     * The scheme of the selected scheme_entry row; 0 when no saved scheme is selected.
     */
    public Long getCurSchemeId() {
        int row = getSelectRow();
        // row < 0 means nothing is selected.
        return row < 0 ? 0L : (Long) view.getModel().getValue("schemeid", row);
    }

    /**
     * 载入当前表单的方案列表
     */
    public void initSchemesList() {
        IDataModel model = view.getModel();
        DynamicObjectCollection schemes = QueryServiceHelper.query(CalEntityConstant.SCHEME_ENTITY, "id,name",
                new QFilter("formid", "=", view.getEntityId()).toArray(), "id");
        model.deleteEntryData(SCHEME_ENTRY);
        for (DynamicObject scheme : schemes) {
            int row = model.createNewEntryRow(SCHEME_ENTRY);
            model.setValue("schemeid", scheme.getLong("id"), row);
            model.setValue("schemename", scheme.getString("name"), row);
        }
    }

    /**
     * The first scheme is the default: it is loaded and its row selected.
     */
    public void setDefaultScheme() {
        if (view.getModel().getEntryRowCount(SCHEME_ENTRY) > 0) {
            // Loads row 0 and then selects it. With no schemes, the form is left as it is.
            setScheme(0);
            getGrid().selectRows(0);
        }
    }

    /**
     * 将方案载入表单；未保存的方案不改变表单
     */
    public void setScheme(int row) {
        // A row with schemeid 0 is not stored yet, so no query is made. As with a scheme that is
        // not found, the form stays unchanged.
        long schemeId = (Long) view.getModel().getValue("schemeid", row);
        DynamicObject scheme = schemeId == 0L ? null
                : QueryServiceHelper.queryOne(CalEntityConstant.SCHEME_ENTITY, "schemestr_tag", new QFilter("id", "=", schemeId).toArray());
        if (scheme == null) {
            return;
        }
        DynamicObject formDyc = QuerySchemeHelper.toDynamicObject(scheme.getString("schemestr_tag"), view.getEntityId());
        // Copies into the live data entity instead of replacing it, then refreshes the view so the
        // controls show the new values.
        copyValues(formDyc, view.getModel().getDataEntity(true));
        view.updateView();
    }

    /**
     * 将表单保存到选中的方案；未选中方案时保存为新方案
     */
    public void saveScheme() {
        IDataModel model = view.getModel();
        int row = getSelectRow();
        // With no selection, a new row with a default name is added and selected, and the form is
        // saved as a new scheme.
        if (row < 0) {
            row = newSchemeRow();
            getGrid().selectRows(row);
        }
        long schemeId = (Long) model.getValue("schemeid", row);
        // A zero id, or an id that loads nothing, leads to a new scheme object.
        DynamicObject scheme = schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, CalEntityConstant.SCHEME_ENTITY);
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(CalEntityConstant.SCHEME_ENTITY);
        }
        // Example: an unnamed row at index 2 gets the default pattern filled with 3.
        if (StringUtils.isEmpty((String) model.getValue("schemename", row))) {
            model.setValue("schemename", getDefaultName(row), row);
        }
        DynamicObjectType formType = model.getDataEntity().getDynamicObjectType();
        // A detached object of the form's type is filled, so the serialized text leaves out id and
        // scheme_entry.
        DynamicObject formDyc = new DynamicObject(formType);
        copyValues(model.getDataEntity(true), formDyc);
        Map<String, Object> schemeMap = new HashMap<>(1);
        schemeMap.put("custfilters", new DcJsonSerializer(new DynamicObjectSerializationBinder(formType)).serializeToString(formDyc, null));
        scheme.set("name", model.getValue("schemename", row));
        scheme.set("formid", view.getEntityId());
        scheme.set("schemestr_tag", SerializationUtils.toJsonString(schemeMap));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // The saved primary key is written back to the row, so the next save of this row updates
        // the same scheme instead of adding one.
        model.setValue("schemeid", scheme.getPkValue(), row);
        view.showSuccessNotification(ResManager.loadKDString("方案保存成功。", "QuerySchemeHolder_2", "fi-calx-algox", new Object[0]));
    }

    /**
     * 删除选中的方案
     */
    public void deleteScheme() {
        int row = getSelectRow();
        if (row < 0) {
            return;
        }
        long schemeId = (Long) view.getModel().getValue("schemeid", row);
        // An unsaved row is only removed from the grid.
        if (schemeId != 0L) {
            DeleteServiceHelper.delete(CalEntityConstant.SCHEME_ENTITY, new QFilter("id", "=", schemeId).toArray());
        }
        view.getModel().deleteEntryRows(SCHEME_ENTRY, new int[]{row});
        // Passing no rows leaves nothing selected, so a following save goes through the new-scheme
        // path.
        getGrid().selectRows();
        view.showSuccessNotification(ResManager.loadKDString("方案删除成功。", "QuerySchemeHolder_3", "fi-calx-algox", new Object[0]));
    }

    /**
     * 新增方案：新方案行被选中，表单清空，保存前不入库
     */
    public void addScheme() {
        // The form is reset after the new row is selected. Nothing is stored until saveScheme
        // runs.
        getGrid().selectRows(newSchemeRow());
        resetScheme();
    }

    /**
     * 重置方案：表单恢复为新建时的值，方案列表不变
     */
    public void resetScheme() {
        DynamicObject data = view.getModel().getDataEntity(true);
        // A fresh object of the same type supplies the defaults. Copying from it overwrites every
        // field except id and scheme_entry, and empties the entries.
        copyValues(new DynamicObject(data.getDynamicObjectType()), data);
        view.updateView();
    }

    private int newSchemeRow() {
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow(SCHEME_ENTRY);
        model.setValue("schemename", getDefaultName(row), row);
        return row;
    }

    private String getDefaultName(int row) {
        // The number is the 1-based row position; for example, row index 0 gives 1.
        return String.format(ResManager.loadKDString("方案%1$s", "QuerySchemeHolder_1", "fi-calx-algox", new Object[0]), row + 1);
    }

    private EntryGrid getGrid() {
        return view.getControl(SCHEME_ENTRY);
    }

    private int getSelectRow() {
        int[] rows = getGrid().getSelectRows();
        // Only the first selected row counts, and -1 is returned when none is selected.
        return rows.length == 0 ? -1 : rows[0];
    }

    /**
     * Copies every value but the ids and scheme_entry, entries row by row, into the target.
     */
    private static void copyValues(DynamicObject from, DynamicObject to) {
        // Property names come from the source type, so the target must have each of them.
        for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            if ("id".equals(key) || SCHEME_ENTRY.equals(key)) {
                continue;
            }
            Object value = from.get(key);
            // Entry collections are cleared and rebuilt row by row through recursion. Row ids are
            // skipped at every level as well.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else {
                // Any other value, including a reference object, is passed to set as it is.
                to.set(key, value);
            }
        }
    }
}
