/* Stand-in for the host platform: a filter on entity properties (dotted paths through entries and
 * references), combined left to right with and/or. Its text is an expression both the ORM and the
 * DataSet engines run. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String expression, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(null, null, null, expression, params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value, expression, params);
        for (Object[] n : nests) {
            q.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return q;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nests.size(); i++) {
            sb.append('(');
        }
        sb.append(self());
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append("))");
        }
        return sb.toString();
    }

    private String self() {
        if (expression != null) {
            StringBuilder sb = new StringBuilder();
            int k = 0;
            for (char c : expression.toCharArray()) {
                sb.append(c == '?' && params != null && k < params.length ? literal(params[k++]) : String.valueOf(c));
            }
            return sb.toString();
        }
        String op = cp.trim().toLowerCase();
        if (op.equals("in") || op.equals("not in")) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                items.addAll(java.util.Arrays.asList((Object[]) value));
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    items.add(java.lang.reflect.Array.get(value, i));
                }
            } else {
                items.add(value);
            }
            StringBuilder sb = new StringBuilder(property).append(' ').append(op).append(" (");
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(literal(items.get(i)));
            }
            return sb.append(')').toString();
        }
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return property + (op.equals("=") ? " is null" : " is not null");
        }
        if (op.equals("is null") || op.equals("is not null")) {
            return property + " " + op;
        }
        return property + " " + op + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "','yyyy-MM-dd HH:mm:ss.SSS')";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
