/*
 * Static helpers that convert between dp and pixels with the display density, hash a string with
 * SHA-256, and read, write, copy and delete files. The loaders return null rather than throw when
 * a file is missing or unreadable, and the writers log and return false. loadStringFromDisk and
 * loadJsonObject build on loadBytesFromDisk, saveStringToDisk builds on saveBytesToDisk, and all
 * text is UTF-8.
 */
package fi.selbenix.common;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File, hashing and display-unit helpers shared by the app.
 */
public class Helpers {

    public static float convertDpToPixels(Context context, float dp) {
        // Scales by the density, e.g. 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixels(Context context, int dp) {
        return convertDpToPixels(context, (float) dp);
    }

    public static float convertPixelsToDp(Context context, float px) {
        // The inverse of the above, e.g. 48 px at density 3.0 gives 16 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(Context context, int px) {
        return convertPixelsToDp(context, (float) px);
    }

    /** The display density as a whole scale factor, rounded up (1.5 gives 2). */
    public static int getDisplayDpiScaleCeiled(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Math.max keeps the result at 1 or more whatever the reported density.
        return Math.max(1, (int) Math.ceil(metrics.density));
    }

    /** Lowercase hex SHA-256 of the string's UTF-8 bytes. */
    public static String sha256Hash(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff gives a value in 0..255, so each byte becomes exactly two hex
                // digits, e.g. -1 becomes ff, and 32 bytes give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; the checked
            // exception is rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes to a temporary file beside the target and renames it over the target, so a reader
     * never sees a half-written file. Missing parent directories are created.
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        File parent = file.getParentFile();
        // mkdirs also returns false when another thread created the directory first, so existence
        // is checked again before giving up.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            Log.warn("Could not create directory " + parent);
            return false;
        }
        // The temporary file is the target's path with .tmp added, e.g. a.json.tmp.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.warn("Could not write " + tmp, e);
            // A partly written temporary file is removed so that it is not left beside the target.
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(file)) {
            // If the first rename fails, the old target is deleted and the rename is tried once
            // more.
            file.delete();
            if (!tmp.renameTo(file)) {
                Log.warn("Could not rename " + tmp + " to " + file);
                tmp.delete();
                return false;
            }
        }
        return true;
    }

    public static boolean saveStringToDisk(File file, String string) {
        return saveBytesToDisk(file, string.getBytes(StandardCharsets.UTF_8));
    }

    /** Null when the file does not exist or cannot be read. */
    public static byte[] loadBytesFromDisk(File file) {
        // isFile is false for directories and for missing paths, and both give null.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            Log.warn("Could not read " + file, e);
            return null;
        }
    }

    public static String loadStringFromDisk(File file) {
        byte[] bytes = loadBytesFromDisk(file);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Null when the file is missing or does not hold a JSON object. */
    public static JSONObject loadJsonObject(File file) {
        String string = loadStringFromDisk(file);
        if (string == null) {
            return null;
        }
        try {
            // Text that is valid JSON but not an object, such as an array, also throws
            // JSONException and gives null.
            return new JSONObject(string);
        } catch (JSONException e) {
            Log.warn("Invalid JSON in " + file, e);
            return null;
        }
    }

    /** Deletes the directory with all it holds; true when nothing of it is left. */
    public static boolean deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return true;
        }
        // listFiles is null for a plain file or on an I/O error; in both cases the delete below
        // still removes a plain file directly.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The results of child deletions are not checked; a child left behind makes
                    // the final delete of this directory fail.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // Also true when the directory disappeared by other means between the two calls.
        return directory.delete() || !directory.exists();
    }

    /** Copies source over destination, creating the destination's directory when needed. */
    public static boolean copyFile(File source, File destination) {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if it fails, opening the output throws an
            // IOException, which gives false.
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.warn("Could not copy " + source + " to " + destination, e);
            return false;
        }
    }

    /**
     * Reads 16 KiB chunks until the end of the stream, and the output buffer grows as needed.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
