package fi.selbenix.common;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {
    private static Map<String, Long> sStartTimes = null;

    /**
     * Logs elapsed wall-clock seconds to three decimals, so 1234 ms logs as "1.234". The token is
     * then removed, so each start pairs with one end. An unknown or already-ended token only logs
     * a warning.
     */
    public static void endDurationTimer(String str) {
        Map<String, Long> map = sStartTimes;
        if (map != null && map.containsKey(str)) {
            long time = new Date().getTime() - sStartTimes.get(str).longValue();
            sStartTimes.remove(str);
            // Stack offset 1 so the log line points at this method's caller.
            Log.log(5, "Duration (" + str + "): " + String.format(Locale.ROOT, "%.3f", Double.valueOf(time / 1000.0d)), null, 1);
            return;
        }
        Log.warn("Timer not started for token: " + str);
    }

    /**
     * Recursive walk: directories are logged with a trailing slash, files with their size in
     * bytes.
     */
    public static void printContentsOfDirectory(File file) {
        if (!file.exists()) {
            Log.warn("Directory '" + file.getPath() + "' does not exist.");
            return;
        }
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return;
        }
        for (File file2 : listFiles) {
            if (file2.isDirectory()) {
                Log.debug(file2.getAbsolutePath() + "/");
                printContentsOfDirectory(file2);
            } else {
                Log.debug(file2.getAbsolutePath() + ": " + file2.length());
            }
        }
    }

    public static void printMemoryUse() {
        printMemoryUse(5);
    }

    public static void printStackTrace() {
        printStackTrace(5);
    }

    /**
     * Starting a token that is already running restarts it from now.
     */
    public static void startDurationTimer(String str) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap();
        }
        sStartTimes.put(str, Long.valueOf(new Date().getTime()));
    }

    public static void printMemoryUse(int i) {
        Runtime runtime = Runtime.getRuntime();
        // Bytes to whole megabytes. Integer division truncates, so 3,145,727 bytes count as 2 MB.
        long j = 1048576;
        long totalMemory = (runtime.totalMemory() - runtime.freeMemory()) / j;
        long maxMemory = runtime.maxMemory() / j;
        Log.log(i, "Used memory: " + totalMemory + " MB, max heap size: " + maxMemory + " MB, available heap size: " + (maxMemory - totalMemory) + " MB", null);
    }

    public static void printStackTrace(int i) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Drops element 0, this method's own frame, so the printed trace starts at the caller.
        StackTraceElement[] stackTraceElementArr = (StackTraceElement[]) Arrays.copyOfRange(stackTrace, 1, stackTrace.length);
        Log.log(i, "--- Begin stack trace ---", null);
        for (StackTraceElement stackTraceElement : stackTraceElementArr) {
            Log.log(i, stackTraceElement.toString(), null);
        }
        Log.log(i, "--- End stack trace ---", null);
    }
}
