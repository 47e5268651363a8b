/* Stand-in for the host platform: turns a filter condition into QFilters on an entity and into its text. */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilters.clear();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = row.getValue();
            if (cp.endsWith("in")) {
                List<Object> items = new ArrayList<>();
                for (String item : row.getValue().split(",")) {
                    items.add(value(row.getFieldName(), item.trim()));
                }
                value = items;
            } else if (!cp.endsWith("like")) {
                value = value(row.getFieldName(), row.getValue());
            }
            qFilters.add(new QFilter(row.getFieldName(), cp, value));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getQFilter() {
        QFilter all = null;
        for (QFilter q : qFilters) {
            all = all == null ? q.copy() : all.and(q.copy());
        }
        return all;
    }

    /** The filter's expression and its description. */
    public String[] buildFilterScript() {
        buildFilter();
        QFilter all = getQFilter();
        List<String> desc = new ArrayList<>();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            IDataEntityProperty p = type.findProperty(row.getFieldName());
            desc.add((p == null ? row.getFieldName() : p.getDisplayName().toString()) + " " + row.getCompareType() + " " + row.getValue());
        }
        return new String[]{all == null ? "" : all.toString(), String.join(" and ", desc)};
    }

    private Object value(String field, String text) {
        IDataEntityProperty p = type.findProperty(field);
        Class<?> c = p == null ? String.class : p instanceof BasedataProp ? Long.class : p.getPropertyType();
        DataType t = c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType : c == BigDecimal.class ? DataType.BigDecimalType
                : c == Boolean.class ? DataType.BooleanType : c == Date.class ? DataType.DateType : null;
        return t == null ? text : t.convert(text);
    }
}
