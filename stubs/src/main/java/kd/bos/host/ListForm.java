/* Stand-in for the host platform: a list: rows of the entity queried with the list's filters (its show
 * parameter's, those the plug-ins set in setFilter, and the filter panel's columns from forms/<entity>.json
 * "filterColumns"), the columns of "listColumns", the selected rows and the list events. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class ListForm extends ListView {
    private final List<FilterColumn> columns = new ArrayList<>();
    private List<Object> pks = new ArrayList<>();

    ListForm(ListShowParameter param) {
        super(param);
        for (JsonNode c : form.path("filterColumns")) {
            columns.add(new CommonFilterColumn(c.asText()));
        }
        itemListeners.addAll(plugins);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void start() {
        EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        if (!columns.isEmpty()) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
            fireList(p -> p.filterContainerInit(args));
        }
    }

    @Override
    protected String describe() {
        return "list " + getBillFormId();
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList(this, key) : "filtercontainerap".equals(key) ? new FilterContainer(this, key) : super.newControl(key);
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** The reference field (or plain field) a filter column filters on: "calorg.name" filters on "calorg". */
    private static String base(FilterColumn c) {
        String f = c.getFieldName();
        return f.endsWith(".name") || f.endsWith(".number") ? f.substring(0, f.lastIndexOf('.')) : f;
    }

    private List<QFilter> filters() {
        ListFilterParameter lf = ((ListShowParameter) param).getListFilterParameter();
        List<QFilter> given = new ArrayList<>(lf.getQFilters());
        if (lf.getFilter() != null) {
            given.add(lf.getFilter());
        }
        List<QFilter> custom = new ArrayList<>();
        for (FilterColumn c : columns) {
            List<Object> values = new ArrayList<>();
            for (Object v : ((CommonFilterColumn) c).getDefaultValues()) {
                values.add(String.valueOf(v).matches("-?\\d+") ? (Object) Long.valueOf(String.valueOf(v)) : v);
            }
            if (!values.isEmpty()) {
                custom.add(new QFilter(base(c), "in", values));
            }
        }
        SetFilterEvent e = new SetFilterEvent(null, given, custom);
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        return all;
    }

    @Override
    protected void print() {
        List<QFilter> filters = filters();
        System.out.println(describe() + ": filter " + (filters.isEmpty() ? "none" : Forms.join(filters)));
        pks = Forms.printRows(getBillFormId(), filters);
        for (FilterColumn c : columns) {
            System.out.println("  filter column " + c);
        }
        if (!billList().getSelectedRows().isEmpty()) {
            System.out.println("  selected: " + Arrays.toString(billList().getSelectedRows().getPrimaryKeyValues()));
        }
        printState();
    }

    @Override
    protected void select(List<String> args) {
        List<Object> selected = new ArrayList<>();
        for (String a : args) {
            selected.add(pks.get(Integer.parseInt(a)));
        }
        billList().select(selected);
    }

    @Override
    protected Object[] targets() {
        return billList().getSelectedRows().getPrimaryKeyValues();
    }

    /** billListHyperLinkClick; unless a plug-in cancels, the row's bill opens. */
    @Override
    protected void link(String field, int row) {
        Object pk = pks.get(row);
        billList().select(new ArrayList<>(List.of(pk)));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList(), field, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            showForm(bill);
        }
    }

    /** The F7 of a filter panel field: filterColumnSetFilter and beforeF7Select. */
    @Override
    protected void f7(String field, int row) {
        SetFilterEvent column = new SetFilterEvent(field, new ArrayList<>(), new ArrayList<>());
        fireList(p -> p.filterColumnSetFilter(column));
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(field);
        FilterContainer container = getControl("filtercontainerap");
        for (BeforeFilterF7SelectListener l : container.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(column.getQFilters());
        filters.addAll(e.getQfilters());
        System.out.println("f7 " + field + ": filter " + (filters.isEmpty() ? "none" : Forms.join(filters)) + ", params " + e.getCustomParams());
    }

    /** A search on a filter panel column: its values become the column's, then filterContainerSearchClick. */
    @Override
    protected void set(String field, String text, int row) {
        CommonFilterColumn column = null;
        for (FilterColumn c : columns) {
            if (c.getFieldName().equalsIgnoreCase(field) || base(c).equalsIgnoreCase(field)) {
                column = (CommonFilterColumn) c;
            }
        }
        if (column == null) {
            throw new IllegalArgumentException("No filter column " + field + " on " + describe());
        }
        List<Object> values = new ArrayList<>(text.isEmpty() ? List.of() : Arrays.asList((Object[]) text.split(",")));
        column.setDefaultValues(values);
        Map<String, List<Object>> current = new HashMap<>();
        current.put("FieldName", new ArrayList<>(List.of(base(column) + ".id")));
        current.put("Value", values);
        Map<String, List<Map<String, List<Object>>>> all = new HashMap<>();
        all.put("customfilter", new ArrayList<>(List.of(current)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(all, current));
        fireList(p -> p.filterContainerSearchClick(args));
    }
}
