/* Stand-in for the host platform: the expression language of DataSet filters, selects and ORM select
 * strings (comparisons, and/or/not, [not] in, is [not] null, like, + - * /, case when, functions,
 * literals), parsed once and then evaluated on rows or written as SQL. */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.DataType;

public abstract class Expr {

    /** What an expression needs from the place it runs: identifier values and types, SQL columns. */
    public interface Env {
        Object value(String name);

        DataType type(String name);

        default String column(String name) {
            throw new IllegalStateException("no SQL for " + name);
        }
    }

    /** A select item: an expression and the name of its result. */
    public static final class Item {
        public final Expr expr;
        public final String alias;

        Item(Expr expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }
    }

    public abstract Object eval(Env env, Object[] params);

    public abstract DataType type(Env env);

    public abstract void sql(StringBuilder sb, Env env, List<Object> args, Object[] params);

    /** The identifiers this expression reads. */
    public void names(Collection<String> out) {
    }

    public final Object eval(Env env) {
        return eval(env, null);
    }

    public final boolean test(Env env, Object[] params) {
        return Boolean.TRUE.equals(eval(env, params));
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** Parses "a, b*2 as c, case .. end d" into items. */
    public static List<Item> parseItems(String text) {
        Parser p = new Parser(text);
        List<Item> items = new ArrayList<>();
        if (p.peekEnd()) {
            return items;
        }
        do {
            int start = p.pos();
            Expr e = p.expr();
            String alias;
            if (p.acceptWord("as")) {
                alias = p.ident();
            } else if (p.peekIdent()) {
                alias = p.ident();
            } else {
                alias = e instanceof Ident ? ((Ident) e).name : text.substring(p.tokStart(start), p.lastEnd()).trim();
            }
            items.add(new Item(e, alias));
        } while (p.accept(","));
        p.expectEnd();
        return items;
    }

    /** Parses select items where a bare field name (even one that looks like a number) names that field. */
    public static List<Item> parseItems(String text, java.util.function.Predicate<String> isField) {
        String[] words = text.trim().split("\\s+");
        if (words.length <= 3 && isField.test(words[0]) && (words.length == 1 || words.length == 2 && !words[1].equalsIgnoreCase("as")
                || words.length == 3 && words[1].equalsIgnoreCase("as"))) {
            List<Item> one = new ArrayList<>();
            one.add(new Item(new Ident(words[0]), words[words.length - 1]));
            return one;
        }
        return parseItems(text);
    }

    // ---------------------------------------------------------------- values

    static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) DataType.BooleanType.convert(a), (Boolean) DataType.BooleanType.convert(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = (Date) DataType.DateType.convert(a);
            Date db = (Date) DataType.DateType.convert(b);
            return Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return ((BigDecimal) DataType.BigDecimalType.convert(a)).compareTo((BigDecimal) DataType.BigDecimalType.convert(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    // ---------------------------------------------------------------- nodes

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            return value;
        }

        @Override
        public DataType type(Env env) {
            return value == null ? DataType.StringType : DataType.of(value);
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            if (value instanceof Number || value == null || value instanceof Boolean) {
                sb.append(value);
            } else {
                sb.append('?');
                args.add(value);
            }
        }
    }

    static final class Param extends Expr {
        final int index;

        Param(int index) {
            this.index = index;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            return params[index];
        }

        @Override
        public DataType type(Env env) {
            return DataType.StringType;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append('?');
            args.add(params[index]);
        }
    }

    static final class Ident extends Expr {
        final String name;

        Ident(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            return env.value(name);
        }

        @Override
        public DataType type(Env env) {
            return env.type(name);
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append(env.column(name));
        }

        @Override
        public void names(Collection<String> out) {
            out.add(name);
        }
    }

    static final class Neg extends Expr {
        final Expr e;

        Neg(Expr e) {
            this.e = e;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            Object v = e.eval(env, params);
            if (v == null) {
                return null;
            }
            DataType t = DataType.of(v);
            return t.convert(((BigDecimal) DataType.BigDecimalType.convert(v)).negate());
        }

        @Override
        public DataType type(Env env) {
            return e.type(env);
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append("(-");
            e.sql(sb, env, args, params);
            sb.append(')');
        }

        @Override
        public void names(Collection<String> out) {
            e.names(out);
        }
    }

    static final class Bin extends Expr {
        final String op;
        final Expr l;
        final Expr r;

        Bin(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        boolean isLogic() {
            return "and".equals(op) || "or".equals(op);
        }

        boolean isCompare() {
            return op.equals("=") || op.equals("<>") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">=");
        }

        @Override
        public Object eval(Env env, Object[] params) {
            if ("and".equals(op)) {
                Boolean a = bool(l.eval(env, params));
                if (Boolean.FALSE.equals(a)) {
                    return false;
                }
                Boolean b = bool(r.eval(env, params));
                return Boolean.FALSE.equals(b) ? Boolean.FALSE : a == null || b == null ? null : Boolean.TRUE;
            }
            if ("or".equals(op)) {
                Boolean a = bool(l.eval(env, params));
                if (Boolean.TRUE.equals(a)) {
                    return true;
                }
                Boolean b = bool(r.eval(env, params));
                return Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : Boolean.FALSE;
            }
            Object a = l.eval(env, params);
            Object b = r.eval(env, params);
            if (isCompare()) {
                if (a == null || b == null) {
                    return null;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    default:
                        return c >= 0;
                }
            }
            if ("+".equals(op) && (a instanceof String || b instanceof String)) {
                return a == null || b == null ? null : a.toString() + b;
            }
            if (a == null || b == null) {
                return null;
            }
            BigDecimal x = (BigDecimal) DataType.BigDecimalType.convert(a);
            BigDecimal y = (BigDecimal) DataType.BigDecimalType.convert(b);
            BigDecimal z;
            switch (op) {
                case "+":
                    z = x.add(y);
                    break;
                case "-":
                    z = x.subtract(y);
                    break;
                case "*":
                    z = x.multiply(y);
                    break;
                case "%":
                    z = x.remainder(y);
                    break;
                default:
                    z = x.divide(y, 10, RoundingMode.HALF_UP);
            }
            DataType t = "/".equals(op) ? DataType.BigDecimalType : DataType.wider(DataType.of(a), DataType.of(b));
            return t.convert(z);
        }

        @Override
        public DataType type(Env env) {
            if (isLogic() || isCompare()) {
                return DataType.BooleanType;
            }
            DataType a = l.type(env);
            DataType b = r.type(env);
            if ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            return "/".equals(op) ? DataType.BigDecimalType : DataType.wider(a, b);
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            int from = args.size();
            sb.append('(');
            l.sql(sb, env, args, params);
            sb.append(' ').append(op).append(' ');
            r.sql(sb, env, args, params);
            sb.append(')');
            // text compared with a boolean column goes as a boolean (H2 refuses the pair when it re-prepares)
            if (isCompare() && (l.type(env) == DataType.BooleanType || r.type(env) == DataType.BooleanType)) {
                for (int i = from; i < args.size(); i++) {
                    args.set(i, args.get(i) instanceof String ? bool(args.get(i)) : args.get(i));
                }
            }
        }

        @Override
        public void names(Collection<String> out) {
            l.names(out);
            r.names(out);
        }
    }

    static Boolean bool(Object v) {
        return (Boolean) DataType.BooleanType.convert(v);
    }

    static final class Not extends Expr {
        final Expr e;

        Not(Expr e) {
            this.e = e;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            Boolean b = bool(e.eval(env, params));
            return b == null ? null : !b;
        }

        @Override
        public DataType type(Env env) {
            return DataType.BooleanType;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append("(not ");
            e.sql(sb, env, args, params);
            sb.append(')');
        }

        @Override
        public void names(Collection<String> out) {
            e.names(out);
        }
    }

    static final class IsNull extends Expr {
        final Expr e;
        final boolean negate;

        IsNull(Expr e, boolean negate) {
            this.e = e;
            this.negate = negate;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            return (e.eval(env, params) == null) != negate;
        }

        @Override
        public DataType type(Env env) {
            return DataType.BooleanType;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append('(');
            e.sql(sb, env, args, params);
            sb.append(negate ? " is not null)" : " is null)");
        }

        @Override
        public void names(Collection<String> out) {
            e.names(out);
        }
    }

    static final class In extends Expr {
        final Expr e;
        final List<Expr> list;
        final boolean negate;

        In(Expr e, List<Expr> list, boolean negate) {
            this.e = e;
            this.list = list;
            this.negate = negate;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            Object v = e.eval(env, params);
            if (v == null) {
                return null;
            }
            for (Expr x : list) {
                Object w = x.eval(env, params);
                if (w instanceof Object[]) {
                    for (Object o : (Object[]) w) {
                        if (o != null && same(v, o)) {
                            return !negate;
                        }
                    }
                } else if (w instanceof Collection) {
                    for (Object o : (Collection<?>) w) {
                        if (o != null && same(v, o)) {
                            return !negate;
                        }
                    }
                } else if (w != null && same(v, w)) {
                    return !negate;
                }
            }
            return negate;
        }

        @Override
        public DataType type(Env env) {
            return DataType.BooleanType;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            List<Object> values = new ArrayList<>();
            for (Expr x : list) {
                Object w = x.eval(null, params);
                if (w instanceof Object[]) {
                    values.addAll(java.util.Arrays.asList((Object[]) w));
                } else if (w instanceof Collection) {
                    values.addAll((Collection<?>) w);
                } else {
                    values.add(w);
                }
            }
            if (values.isEmpty()) {
                sb.append(negate ? "(1 = 1)" : "(1 = 0)");
                return;
            }
            sb.append('(');
            e.sql(sb, env, args, params);
            sb.append(negate ? " not in (" : " in (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
                args.add(values.get(i));
            }
            sb.append("))");
        }

        @Override
        public void names(Collection<String> out) {
            e.names(out);
        }
    }

    static final class Like extends Expr {
        final Expr e;
        final Expr pattern;
        final boolean negate;

        Like(Expr e, Expr pattern, boolean negate) {
            this.e = e;
            this.pattern = pattern;
            this.negate = negate;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            Object v = e.eval(env, params);
            Object p = pattern.eval(env, params);
            if (v == null || p == null) {
                return null;
            }
            StringBuilder re = new StringBuilder();
            for (char c : p.toString().toCharArray()) {
                re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return v.toString().matches(re.toString()) != negate;
        }

        @Override
        public DataType type(Env env) {
            return DataType.BooleanType;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append('(');
            e.sql(sb, env, args, params);
            sb.append(negate ? " not like " : " like ");
            pattern.sql(sb, env, args, params);
            sb.append(')');
        }

        @Override
        public void names(Collection<String> out) {
            e.names(out);
        }
    }

    static final class Case extends Expr {
        final List<Expr> whens;
        final List<Expr> thens;
        final Expr otherwise;

        Case(List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            DataType t = env == null ? null : type(env);
            for (int i = 0; i < whens.size(); i++) {
                if (Boolean.TRUE.equals(bool(whens.get(i).eval(env, params)))) {
                    return conv(t, thens.get(i).eval(env, params));
                }
            }
            return otherwise == null ? null : conv(t, otherwise.eval(env, params));
        }

        private static Object conv(DataType t, Object v) {
            return t == null || !t.isNumber() ? v : t.convert(v);
        }

        @Override
        public DataType type(Env env) {
            DataType t = null;
            for (Expr x : thens) {
                if (!(x instanceof Lit && ((Lit) x).value == null)) {
                    t = DataType.wider(t, x.type(env));
                }
            }
            if (otherwise != null && !(otherwise instanceof Lit && ((Lit) otherwise).value == null)) {
                t = DataType.wider(t, otherwise.type(env));
            }
            return t == null ? DataType.StringType : t;
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> args, Object[] params) {
            sb.append("(case");
            for (int i = 0; i < whens.size(); i++) {
                sb.append(" when ");
                whens.get(i).sql(sb, env, args, params);
                sb.append(" then ");
                thens.get(i).sql(sb, env, args, params);
            }
            if (otherwise != null) {
                sb.append(" else ");
                otherwise.sql(sb, env, args, params);
            }
            sb.append(" end)");
        }

        @Override
        public void names(Collection<String> out) {
            whens.forEach(w -> w.names(out));
            thens.forEach(w -> w.names(out));
            if (otherwise != null) {
                otherwise.names(out);
            }
        }
    }

    static final class Func extends Expr {
        final String name;
        final List<Expr> args;

        Func(String name, List<Expr> args) {
            this.name = name.toLowerCase(Locale.ROOT);
            this.args = args;
        }

        @Override
        public Object eval(Env env, Object[] params) {
            Object a = args.isEmpty() ? null : args.get(0).eval(env, params);
            switch (name) {
                case "to_char":
                    return DataType.StringType.convert(a);
                case "to_int":
                    return DataType.IntegerType.convert(a);
                case "to_date":
                    return toDate(a, args.size() > 1 ? (String) args.get(1).eval(env, params) : null);
                default:
                    throw new IllegalArgumentException("function " + name + " is not supported here");
            }
        }

        static Date toDate(Object a, String fmt) {
            if (a == null || a instanceof Date) {
                return (Date) a;
            }
            String s = a.toString().trim();
            String f = fmt != null ? fmt.replace("hh24", "HH").replace("mi", "mm") : s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("bad date " + s, e);
            }
        }

        @Override
        public DataType type(Env env) {
            switch (name) {
                case "to_char":
                    return DataType.StringType;
                case "to_int":
                    return DataType.IntegerType;
                case "to_date":
                    return DataType.DateType;
                case "count":
                    return DataType.LongType;
                default:
                    return args.isEmpty() ? DataType.StringType : args.get(0).type(env);
            }
        }

        @Override
        public void sql(StringBuilder sb, Env env, List<Object> out, Object[] params) {
            if ("to_date".equals(name)) {
                sb.append('?');
                out.add(eval(env, params));
                return;
            }
            sb.append("to_char".equals(name) ? "cast(" : "to_int".equals(name) ? "cast(" : name + "(");
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                args.get(i).sql(sb, env, out, params);
            }
            sb.append("to_char".equals(name) ? " as varchar)" : "to_int".equals(name) ? " as int)" : ")");
        }

        @Override
        public void names(Collection<String> out) {
            args.forEach(a -> a.names(out));
        }
    }

    // ---------------------------------------------------------------- parser

    static final class Parser {
        private final String s;
        private final List<String> toks = new ArrayList<>();
        private final List<Integer> starts = new ArrayList<>();
        private final List<Integer> ends = new ArrayList<>();
        private int p;
        private int params;

        Parser(String s) {
            this.s = s;
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                int st = i;
                if (c == '\'') {
                    StringBuilder b = new StringBuilder("'");
                    i++;
                    while (i < n) {
                        if (s.charAt(i) == '\'') {
                            if (i + 1 < n && s.charAt(i + 1) == '\'') {
                                b.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        b.append(s.charAt(i++));
                    }
                    i++;
                    add(b.toString(), st, i);
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                        i++;
                    }
                    if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l') && (i + 1 == n || !Character.isLetterOrDigit(s.charAt(i + 1)))) {
                        i++;
                    }
                    add(s.substring(st, i), st, i);
                } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.' || s.charAt(i) == '$')) {
                        i++;
                    }
                    add(s.substring(st, i), st, i);
                } else if (c == '"') {
                    int e = s.indexOf('"', i + 1);
                    add(s.substring(i + 1, e), st, e + 1);
                    i = e + 1;
                } else {
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                        add(two, st, i + 2);
                        i += 2;
                    } else {
                        add(String.valueOf(c), st, i + 1);
                        i++;
                    }
                }
            }
        }

        private void add(String t, int st, int en) {
            toks.add(t);
            starts.add(st);
            ends.add(en);
        }

        int pos() {
            return p;
        }

        int tokStart(int i) {
            return starts.get(i);
        }

        int lastEnd() {
            return ends.get(p - 1);
        }

        boolean peekEnd() {
            return p >= toks.size();
        }

        void expectEnd() {
            if (p < toks.size()) {
                throw new IllegalArgumentException("unexpected '" + toks.get(p) + "' in: " + s);
            }
        }

        String peek() {
            return p < toks.size() ? toks.get(p) : "";
        }

        boolean accept(String t) {
            if (peek().equals(t)) {
                p++;
                return true;
            }
            return false;
        }

        boolean acceptWord(String w) {
            if (peek().equalsIgnoreCase(w) && isWord(peek())) {
                p++;
                return true;
            }
            return false;
        }

        boolean peekWord(String w, int ahead) {
            return p + ahead < toks.size() && toks.get(p + ahead).equalsIgnoreCase(w);
        }

        private static boolean isWord(String t) {
            return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '@' || t.charAt(0) == '$');
        }

        private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
                "and", "or", "not", "in", "is", "null", "like", "case", "when", "then", "else", "end", "as", "true", "false"));

        boolean peekIdent() {
            String t = peek();
            return isWord(t) && !KEYWORDS.contains(t.toLowerCase(Locale.ROOT));
        }

        String ident() {
            if (!peekIdent()) {
                throw new IllegalArgumentException("name expected at '" + peek() + "' in: " + s);
            }
            return toks.get(p++);
        }

        void expect(String t) {
            if (!accept(t) && !acceptWord(t)) {
                throw new IllegalArgumentException("'" + t + "' expected at '" + peek() + "' in: " + s);
            }
        }

        Expr expr() {
            Expr e = and();
            while (acceptWord("or")) {
                e = new Bin("or", e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (acceptWord("and")) {
                e = new Bin("and", e, not());
            }
            return e;
        }

        Expr not() {
            if (acceptWord("not")) {
                return new Not(not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr e = add();
            String t = peek();
            switch (t) {
                case "=":
                case "==":
                case "<>":
                case "!=":
                case "<":
                case ">":
                case "<=":
                case ">=": {
                    p++;
                    String op = t.equals("==") ? "=" : t.equals("!=") ? "<>" : t;
                    if (peekWord("null", 0) && (op.equals("=") || op.equals("<>"))) {
                        p++;
                        return new IsNull(e, op.equals("<>"));
                    }
                    return new Bin(op, e, add());
                }
                default:
            }
            if (acceptWord("is")) {
                boolean neg = acceptWord("not");
                expect("null");
                return new IsNull(e, neg);
            }
            boolean neg = false;
            if (peekWord("not", 0) && (peekWord("in", 1) || peekWord("like", 1))) {
                p++;
                neg = true;
            }
            if (acceptWord("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        list.add(add());
                    } while (accept(","));
                    expect(")");
                }
                return new In(e, list, neg);
            }
            if (acceptWord("like")) {
                return new Like(e, add(), neg);
            }
            return e;
        }

        Expr add() {
            Expr e = mul();
            while (peek().equals("+") || peek().equals("-")) {
                e = new Bin(toks.get(p++), e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
                e = new Bin(toks.get(p++), e, unary());
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                if (e instanceof Lit && ((Lit) e).value instanceof Number) {
                    return new Lit(DataType.of(((Lit) e).value).convert(((BigDecimal) DataType.BigDecimalType.convert(((Lit) e).value)).negate()));
                }
                return new Neg(e);
            }
            accept("+");
            return primary();
        }

        Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("unexpected end of: " + s);
            }
            p++;
            char c = t.charAt(0);
            if (c == '\'') {
                return new Lit(t.substring(1));
            }
            if (Character.isDigit(c) || c == '.') {
                boolean isLong = t.endsWith("L") || t.endsWith("l");
                String num = isLong ? t.substring(0, t.length() - 1) : t;
                if (num.contains(".")) {
                    return new Lit(new BigDecimal(num));
                }
                BigDecimal v = new BigDecimal(num);
                return new Lit(!isLong && v.toBigInteger().bitLength() < 32 ? (Object) v.intValue() : (Object) v.longValue());
            }
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.equals("?")) {
                return new Param(params++);
            }
            String w = t.toLowerCase(Locale.ROOT);
            switch (w) {
                case "null":
                    return new Lit(null);
                case "true":
                    return new Lit(Boolean.TRUE);
                case "false":
                    return new Lit(Boolean.FALSE);
                case "case": {
                    List<Expr> whens = new ArrayList<>();
                    List<Expr> thens = new ArrayList<>();
                    Expr otherwise = null;
                    while (acceptWord("when")) {
                        whens.add(expr());
                        expect("then");
                        thens.add(expr());
                    }
                    if (acceptWord("else")) {
                        otherwise = expr();
                    }
                    expect("end");
                    return new Case(whens, thens, otherwise);
                }
                default:
            }
            if (!isWord(t)) {
                throw new IllegalArgumentException("unexpected '" + t + "' in: " + s);
            }
            if (accept("(")) {
                List<Expr> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new Func(t, args);
            }
            return new Ident(t);
        }
    }

    /** An Env over a name lookup, for rows whose fields are found by name. */
    public static Env env(Function<String, Object> values, Function<String, DataType> types) {
        return new Env() {
            @Override
            public Object value(String name) {
                return values.apply(name);
            }

            @Override
            public DataType type(String name) {
                return types.apply(name);
            }
        };
    }
}
