/* Stand-in for the host platform: Log. Info lines are silent unless the system property kd.log.info is
 * "true"; errors go to standard error. Messages fill {} slots with the arguments; a last Throwable
 * argument is printed with its stack. */
package kd.bos.logging;

public final class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        if (Boolean.getBoolean("kd.log.info")) {
            write("INFO", msg, args);
        }
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e.getMessage()), new Object[]{e});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        int a = 0;
        for (int i = msg.indexOf("{}"); i >= 0 && a < args.length; i = msg.indexOf("{}", from)) {
            sb.append(msg, from, i).append(args[a++]);
            from = i + 2;
        }
        sb.append(msg.substring(from));
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        for (; a < args.length; a++) {
            if (args[a] != t) {
                sb.append(' ').append(args[a]);
            }
        }
        synchronized (System.err) {
            System.err.println(sb);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
