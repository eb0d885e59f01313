/*
 * Debugging helpers that write through Log: named duration timers, a recursive directory listing
 * with file sizes, heap usage and the current call stack. The timers share one static map from
 * token to start time, so startDurationTimer must run before endDurationTimer for the same token,
 * and each start is consumed by one end. The no-argument print methods log at DEBUG, and the int
 * overloads take a Log.Level priority.
 */
package fi.selbenix.common;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {
    /**
     * Created by the first startDurationTimer call; holds wall-clock start times in milliseconds
     * keyed by token.
     */
    private static Map<String, Long> sStartTimes = null;

    /**
     * Elapsed wall-clock time is printed in seconds with three decimals: a start at 10000 ms and
     * an end at 11234 ms logs "1.234". The token is removed, so ending it a second time logs a
     * warning instead.
     */
    public static void endDurationTimer(String token) {
        Map<String, Long> map = sStartTimes;
        if (map != null && map.containsKey(token)) {
            long time = new Date().getTime() - sStartTimes.get(token).longValue();
            sStartTimes.remove(token);
            // Stack offset 1 so the log line points at this method's caller.
            Log.log(Log.Level.DEBUG, "Duration (" + token + "): " + String.format(Locale.ROOT, "%.3f", Double.valueOf(time / 1000.0d)), null, 1);
            return;
        }
        Log.warn("Timer not started for token: " + token);
    }

    /**
     * A missing directory logs a warning, while a plain file or an unreadable directory makes
     * listFiles return null and the method returns silently. Subdirectories are listed
     * depth-first, each followed by its contents; files show their length in bytes.
     */
    public static void printContentsOfDirectory(File directory) {
        if (!directory.exists()) {
            Log.warn("Directory '" + directory.getPath() + "' does not exist.");
            return;
        }
        File[] listFiles = directory.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File child : listFiles) {
            if (child.isDirectory()) {
                Log.debug(child.getAbsolutePath() + "/");
                printContentsOfDirectory(child);
            } else {
                Log.debug(child.getAbsolutePath() + ": " + child.length());
            }
        }
    }

    public static void printMemoryUse() {
        printMemoryUse(Log.Level.DEBUG);
    }

    public static void printStackTrace() {
        printStackTrace(Log.Level.DEBUG);
    }

    public static void startDurationTimer(String token) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap();
        }
        // Starting a token that is already running overwrites its earlier start time.
        sStartTimes.put(token, Long.valueOf(new Date().getTime()));
    }

    public static void printMemoryUse(int priority) {
        Runtime runtime = Runtime.getRuntime();
        long bytesPerMegabyte = 1048576;
        // Used heap is total minus free. Both values are truncated to whole megabytes, so 3.9 MB
        // shows as 3, and the available figure is the difference of the truncated values.
        long totalMemory = (runtime.totalMemory() - runtime.freeMemory()) / bytesPerMegabyte;
        long maxMemory = runtime.maxMemory() / bytesPerMegabyte;
        Log.log(priority, "Used memory: " + totalMemory + " MB, max heap size: " + maxMemory + " MB, available heap size: " + (maxMemory - totalMemory) + " MB", null);
    }

    public static void printStackTrace(int priority) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Index 0 is this method's own frame, so the dump starts at its caller; through the
        // no-argument overload, that first entry is the overload itself.
        StackTraceElement[] stackTraceElementArr = Arrays.copyOfRange(stackTrace, 1, stackTrace.length);
        Log.log(priority, "--- Begin stack trace ---", null);
        for (StackTraceElement stackTraceElement : stackTraceElementArr) {
            Log.log(priority, stackTraceElement.toString(), null);
        }
        Log.log(priority, "--- End stack trace ---", null);
    }
}
