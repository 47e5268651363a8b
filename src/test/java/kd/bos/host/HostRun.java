package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Test helper: runs the start's commands as the runner does and returns what they printed. */
public final class HostRun {
    private HostRun() {
    }

    /** Runs the lines (test data paths relative to src/test/resources) and returns their output. */
    public static String run(String... lines) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                Host.runLine(line.startsWith("load ") ? "load src/test/resources/" + line.substring(5) : line);
            }
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    /** The stored rows of an entity: the select's values, filtered by an expression (or null). */
    public static List<Object[]> rows(String entity, String fields, String filter) {
        return Orm.queryDataSet(entity, fields, filter == null ? null : new QFilter[]{QFilter.of(filter)}, null, -1, null).rows();
    }
}
