package fi.selbenix.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores a downloaded manifest on disk together with the base URL its file paths resolve against.
 */
public class ManifestPersistence {
    private static final String KEY_CONTENT = "manifest";
    private static final String KEY_BASE_URL = "baseUrl";

    private ManifestPersistence() {
    }

    /**
     * Returns null when the file is missing or does not hold a valid manifest.
     */
    @Nullable
    public static Manifest parseManifestFromPath(String path) {
        final File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            final String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            final JSONObject object = new JSONObject(data);
            return ManifestParser.parseManifest(object.getString(KEY_CONTENT), object.getString(KEY_BASE_URL));
        } catch (Exception e) {
            Log.error("Unable to read manifest at " + path, e);
            return null;
        }
    }

    /**
     * Writes through a temporary file and renames it into place, so a reader never sees a partly
     * written manifest.
     */
    public static boolean writeManifestData(String manifestContent, String baseUrl, String destinationPath) {
        final File destination = new File(destinationPath);
        final File parent = destination.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.error("Unable to create folder " + parent);
            return false;
        }
        final File temp = new File(destinationPath + ".tmp");
        try {
            final JSONObject object = new JSONObject();
            object.put(KEY_CONTENT, manifestContent);
            object.put(KEY_BASE_URL, baseUrl);
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!temp.renameTo(destination)) {
                Log.error("Unable to move manifest to " + destinationPath);
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException | org.json.JSONException e) {
            Log.error("Unable to write manifest to " + destinationPath, e);
            temp.delete();
            return false;
        }
    }
}
