/* Stand-in for the host platform: the start. A small host runner that loads the metadata, starts the
 * database and runs commands, one a line, from a file or standard input, printing what each did. */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.LocalDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public final class Host {
    private Host() {
    }

    /** Usage: [--db FILE] [--settings FILE] [COMMANDS_FILE]; without a file, commands come from standard input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        System.setOut(out);
        int a = 0;
        if (args.length > 1 && "--db".equals(args[0])) {
            Database.useFile(args[1]);
            a = 2;
        }
        if (args.length > a + 1 && "--settings".equals(args[a])) {
            kd.bos.host.services.Settings.use(args[a + 1]);
            a += 2;
        }
        BufferedReader in = new BufferedReader(a < args.length
                ? new InputStreamReader(new java.io.FileInputStream(args[a]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean failed = false;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            failed |= !runLine(line);
        }
        Jobs.waitAll();
        System.exit(failed ? 1 : 0);
    }

    /** Echoes and runs one command line, printing an error instead of throwing it; false on an error. */
    public static boolean runLine(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        System.out.println("> " + line);
        kd.bos.cache.ThreadCache.clear();
        try {
            run(line);
            return true;
        } catch (Throwable e) {
            System.out.println("error: " + e);
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
                System.out.println("  caused by: " + c);
            }
            return false;
        }
    }

    /** Runs one command line. */
    public static void run(String line) throws Exception {
        List<String> words = words(line);
        String cmd = words.remove(0);
        switch (cmd) {
            case "load":
                System.out.println("loaded " + Loader.load(new File(words.get(0))));
                break;
            case "query":
                query(words.get(0), words.get(1), words.size() > 2 ? String.join(" ", words.subList(2, words.size())) : null);
                break;
            case "task":
            case "wait":
                Jobs.run(cmd, words);
                break;
            default:
                Forms.run(cmd, words);
        }
    }

    /** Splits a line on blanks, keeping 'quoted text' (quotes kept) and "double-quoted text" (quotes dropped) whole. */
    static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                    if (c == '\'') {
                        w.append(c);
                    }
                } else {
                    w.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                if (c == '\'') {
                    w.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (w.length() > 0) {
                    out.add(w.toString());
                    w.setLength(0);
                }
            } else {
                w.append(c);
            }
        }
        if (w.length() > 0) {
            out.add(w.toString());
        }
        return out;
    }

    static void query(String entity, String fields, String filter) {
        LocalDataSet ds = Orm.queryDataSet(entity, fields, filter == null ? null : new QFilter[]{QFilter.of(filter)}, null, -1, null);
        RowMeta m = ds.getRowMeta();
        System.out.println(String.join(" | ", m.getFieldNames()));
        for (Object[] r : ds.rows()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.length; i++) {
                sb.append(i == 0 ? "" : " | ").append(text(r[i]));
            }
            System.out.println(sb);
        }
        System.out.println("(" + ds.rows().size() + " rows)");
    }

    /** A value as the runner prints it: decimals without trailing zeros, dates without a midnight time. */
    public static String text(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return String.valueOf(v);
    }
}
