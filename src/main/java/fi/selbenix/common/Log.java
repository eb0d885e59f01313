/*
 * Level-filtered logging to Android's log or standard output. Every public entry point goes
 * through log or the private LogMessage variant, which drop messages less severe than the static
 * level. performLog then prefixes the calling class, method, line and thread and routes the text
 * by priority. The format and LogMessage overloads delay building the text until the level check
 * has passed.
 */
package fi.selbenix.common;

public class Log {
    /**
     * Lower numbers are more severe, and a message passes when its priority is at most this value.
     * With the default WARN (3), ERROR and WARN are written, while INFO, DEBUG and VERBOSE are
     * dropped.
     */
    public static int level = Level.WARN;
    public static boolean useDefaultJavaLogging = false;

    public static class Level {
        public static final int DEBUG = 5;
        public static final int ERROR = 2;
        public static final int INFO = 4;
        public static final int VERBOSE = 6;
        public static final int WARN = 3;
    }

    /**
     * Lets callers supply text lazily; message() is called only after the level check passes.
     */
    public interface LogMessage {
        String message();
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    /**
     * A null message without a throwable is logged as "(null)"; a null message with a throwable
     * logs just the throwable.
     */
    public static void log(int priority, String message, Throwable throwable) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (priority > level) {
            return;
        }
        performLog(priority, message, throwable, 0);
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    /**
     * Checks the level before formatting, so String.format is skipped for dropped messages; log
     * checks the level again.
     */
    public static void debug(String format, Object... args) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(format, args), null);
        }
    }

    public static void error(Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    public static void info(String format, Object... args) {
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(format, args), null);
        }
    }

    public static void verbose(String format, Object... args) {
        if (level >= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(format, args), null);
        }
    }

    public static void warn(String format, Object... args) {
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(format, args), null);
        }
    }

    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    public static void debug(Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    public static void error(LogMessage logMessage) {
        log(Level.ERROR, logMessage);
    }

    public static void info(LogMessage logMessage) {
        log(Level.INFO, logMessage);
    }

    public static void verbose(LogMessage logMessage) {
        log(Level.VERBOSE, logMessage);
    }

    /**
     * A null LogMessage is dropped silently, unlike a null string, which the other log methods
     * print as "(null)".
     */
    private static void log(int priority, LogMessage logMessage) {
        if (logMessage == null) {
            return;
        }
        if (priority > level) {
            return;
        }
        performLog(priority, logMessage.message(), null, 0);
    }

    private static String getLevelDescription(int priority) {
        // Unknown priorities map to "UNKNOWN", which appears only on the standard-output path.
        return priority != Level.ERROR ? priority != Level.WARN ? priority != Level.INFO ? priority != Level.DEBUG ? priority != Level.VERBOSE ? "UNKNOWN" : "VERBOSE" : "DEBUG" : "INFO" : "WARN" : "ERROR";
    }

    /**
     * True at DEBUG and at VERBOSE, since VERBOSE (6) is the highest level value.
     */
    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    /**
     * The fixed frame index assumes the call depth of debug(), info(), warn() or error(). A direct
     * log() call is one frame shallower, so the reported site moves one frame up. extraFrames
     * adds frames for extra wrappers, as DebugUtils passes 1.
     */
    private static void performLog(int priority, String message, Throwable throwable, int extraFrames) {
        // Skip the logging frames to find the original caller.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[extraFrames + 5];
        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        String name = Thread.currentThread().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(className);
        sb.append(".");
        sb.append(methodName);
        sb.append(":");
        sb.append(lineNumber);
        sb.append(" (");
        sb.append(name);
        sb.append(")]");
        // Produces a header such as "[com.example.Foo.bar:42 (main)]", followed by a space and the
        // message.
        String header = sb.toString();
        // The stack trace text is joined after the message with ", ". If getStackTraceString
        // throws a RuntimeException, throwable.toString() is used instead, which keeps only the
        // exception class and message.
        if (throwable != null) {
            String text;
            try {
                text = android.util.Log.getStackTraceString(throwable);
            } catch (RuntimeException unused) {
                text = throwable.toString();
            }
            if (message != null) {
                text = message + ", " + text;
            }
            message = text;
        }
        String line = header + " " + message;
        // With this flag set, every line goes to System.out prefixed by its level name, bypassing
        // android.util.Log.
        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(priority) + " " + line);
            return;
        } else if (priority == Level.ERROR) {
            android.util.Log.e("RICHIE", line);
            return;
        } else if (priority == Level.WARN) {
            android.util.Log.w("RICHIE", line);
            return;
        } else if (priority == Level.INFO) {
            android.util.Log.i("RICHIE", line);
            return;
        } else if (priority == Level.DEBUG) {
            android.util.Log.d("RICHIE", line);
            return;
        } else if (priority != Level.VERBOSE) {
            return;
        } else {
            android.util.Log.v("RICHIE", line);
            return;
        }
    }

    public static void debug(LogMessage logMessage) {
        log(Level.DEBUG, logMessage);
    }

    public static void warn(Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    public static void warn(LogMessage logMessage) {
        log(Level.WARN, logMessage);
    }

    /**
     * Same as the three-argument log but passes extraFrames through. It serves wrappers that add
     * frames between the caller and this method, such as DebugUtils.endDurationTimer.
     */
    public static void log(int priority, String message, Throwable throwable, int extraFrames) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (priority > level) {
            return;
        }
        performLog(priority, message, throwable, extraFrames);
    }

    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }
}
