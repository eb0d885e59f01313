package fi.selbenix.common;

/**
 * Lower numbers are more severe, and a message is emitted only when its level is at or below
 * level. The default of 3 lets only ERROR and WARN through.
 */
public class Log {
    public static int level = 3;
    public static boolean useDefaultJavaLogging = false;

    public static class Level {
        public static final int DEBUG = 5;
        public static final int ERROR = 2;
        public static final int INFO = 4;
        public static final int VERBOSE = 6;
        public static final int WARN = 3;
    }

    public interface LogMessage {
        String message();
    }

    public static void debug(String str) {
        log(5, str, (Throwable) null);
    }

    public static void error(String str) {
        log(2, str, (Throwable) null);
    }

    public static void info(String str) {
        log(4, str, (Throwable) null);
    }

    public static void log(int i, String str, Throwable th) {
        // A call with neither message nor throwable still logs "(null)", so the call site stays
        // visible.
        if (str == null && th == null) {
            str = "(null)";
        }
        if (i > level) {
            return;
        }
        performLog(i, str, th, 0);
    }

    public static void verbose(String str) {
        log(6, str, (Throwable) null);
    }

    public static void warn(String str) {
        log(3, str, (Throwable) null);
    }

    /**
     * The level is checked before formatting, so suppressed messages skip String.format.
     */
    public static void debug(String format, Object... objArr) {
        if (isDebug()) {
            log(5, String.format(format, objArr), (Throwable) null);
        }
    }

    public static void error(Throwable th) {
        log(2, (String) null, th);
    }

    public static void info(String format, Object... objArr) {
        if (level >= 4) {
            log(4, String.format(format, objArr), (Throwable) null);
        }
    }

    public static void verbose(String format, Object... objArr) {
        if (level >= 6) {
            log(6, String.format(format, objArr), (Throwable) null);
        }
    }

    public static void warn(String format, Object... objArr) {
        if (level >= 3) {
            log(3, String.format(format, objArr), (Throwable) null);
        }
    }

    public static void error(String str, Throwable th) {
        log(2, str, th);
    }

    public static void debug(Throwable th) {
        log(5, (String) null, th);
    }

    public static void error(LogMessage logMessage) {
        log(2, logMessage);
    }

    public static void info(LogMessage logMessage) {
        log(4, logMessage);
    }

    public static void verbose(LogMessage logMessage) {
        log(6, logMessage);
    }

    /**
     * LogMessage builds its text only once the level passes. A null LogMessage is dropped without
     * logging.
     */
    private static void log(int i, LogMessage logMessage) {
        if (logMessage == null) {
            return;
        }
        if (i > level) {
            return;
        }
        performLog(i, logMessage.message(), (Throwable) null, 0);
    }

    private static String getLevelDescription(int i) {
        // Any level outside 2–6, such as 1 or 7, prints as UNKNOWN.
        return i != 2 ? i != 3 ? i != 4 ? i != 5 ? i != 6 ? "UNKNOWN" : "VERBOSE" : "DEBUG" : "INFO" : "WARN" : "ERROR";
    }

    public static boolean isDebug() {
        return level >= 5;
    }

    public static boolean isVerbose() {
        return level >= 6;
    }

    /**
     * The fixed frame index assumes the call depth of debug(), info(), warn() or error(). A direct
     * log() call is one frame shallower, so the reported site moves one frame up. i2 adds frames
     * for extra wrappers, as DebugUtils passes 1.
     */
    private static void performLog(int i, String str, Throwable th, int i2) {
        // Skip the logging frames to find the original caller.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[i2 + 5];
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
        String sb2 = sb.toString();
        if (th != null) {
            String str2;
            try {
                str2 = android.util.Log.getStackTraceString(th);
            } catch (RuntimeException unused) {
                str2 = th.toString();
            }
            // When both are present, the message comes first: "message, trace".
            if (str != null) {
                str2 = str + ", " + str2;
            }
            str = str2;
        }
        String str3 = sb2 + " " + str;
        // Sends every level to stdout with its level name and no tag.
        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(i) + " " + str3);
            return;
        } else if (i == 2) {
            android.util.Log.e("RICHIE", str3);
            return;
        } else if (i == 3) {
            android.util.Log.w("RICHIE", str3);
            return;
        } else if (i == 4) {
            android.util.Log.i("RICHIE", str3);
            return;
        } else if (i == 5) {
            android.util.Log.d("RICHIE", str3);
            return;
        } else if (i != 6) {
            return;
        } else {
            android.util.Log.v("RICHIE", str3);
            return;
        }
    }

    public static void debug(LogMessage logMessage) {
        log(5, logMessage);
    }

    public static void warn(Throwable th) {
        log(3, (String) null, th);
    }

    public static void warn(LogMessage logMessage) {
        log(3, logMessage);
    }

    public static void log(int i, String str, Throwable th, int i2) {
        if (str == null && th == null) {
            str = "(null)";
        }
        if (i > level) {
            return;
        }
        performLog(i, str, th, i2);
    }

    public static void warn(String str, Throwable th) {
        log(3, str, th);
    }
}
