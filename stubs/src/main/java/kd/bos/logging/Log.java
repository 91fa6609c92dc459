/*
 * Each level prints one stderr line: level, name, message and any throwable.
 */
package kd.bos.logging;

/** Stand-in for the host platform's logger: writes to stderr. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg + (t == null ? "" : " " + t));
    }

    public void debug(String msg) {
        write("DEBUG", msg, null);
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Throwable t) {
        write("INFO", msg, t);
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(Throwable t) {
        write("ERROR", "", t);
    }
}
