/*
 * Defines the fixed set of log levels as constants; the private constructor means no other level
 * can be created, so each level is one shared object that can be compared by reference.
 */
package app.core.lib.sdk.log.level;

/**
 * A log level: its name and its id, which log uploads send. LOCAL_ONLY entries are
 * written to the log cache and never uploaded.
 */
public final class Level {

    public static final Level LOCAL_ONLY = new Level("local", 0);
    public static final Level DEBUG = new Level("debug", 3);
    public static final Level INFO = new Level("info", 4);
    public static final Level WARN = new Level("warn", 5);
    public static final Level ERROR = new Level("error", 6);

    public final String name;
    public final int id;

    private Level(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
