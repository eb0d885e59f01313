package fi.selbenix.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Knows which manifest each destination folder holds, so files already on disk can be found by
 * hash. Manifests registered from a path are remembered in the data store (with paths relative to
 * the base folder); ephemeral ones only while the app runs. A folder holds the manifest registered
 * for it last.
 */
public class ManifestRegistry {

    private final AtomicFileDataStore mDataStore;
    private final RelativePathFactory mRelativePathFactory;

    /**
     * Relative folder path to relative manifest path, as kept in the data store. Null until loaded.
     */
    @Nullable
    private Map<String, String> mPersistedManifests;
    /**
     * Absolute folder path to manifest.
     */
    private final Map<String, Manifest> mEphemeralManifests = new HashMap<>();
    /**
     * Absolute manifest path to the manifest parsed from it.
     */
    private final Map<String, Manifest> mParsedManifests = new HashMap<>();

    public ManifestRegistry(AtomicFileDataStore dataStore, RelativePathFactory relativePathFactory) {
        mDataStore = dataStore;
        mRelativePathFactory = relativePathFactory;
    }

    public synchronized void registerEphemeralManifest(Manifest manifest, String filesFolderPath) {
        final String folder = new File(filesFolderPath).getAbsolutePath();
        if (persistedManifests().remove(mRelativePathFactory.relativePath(folder)) != null) {
            save();
        }
        mEphemeralManifests.put(folder, manifest);
    }

    public synchronized void registerManifestFromPath(String manifestPath, String filesFolderPath) {
        final String folder = new File(filesFolderPath).getAbsolutePath();
        final String manifest = new File(manifestPath).getAbsolutePath();
        mEphemeralManifests.remove(folder);
        mParsedManifests.remove(manifest);
        persistedManifests().put(mRelativePathFactory.relativePath(folder), mRelativePathFactory.relativePath(manifest));
        save();
    }

    /**
     * The paths where registered manifests put a file with this hash. The files may be missing.
     */
    public synchronized List<String> getPathsForHash(String hash) {
        final Map<String, Manifest> manifests = new HashMap<>(mEphemeralManifests);
        final Iterator<Map.Entry<String, String>> iterator = persistedManifests().entrySet().iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            final String manifestPath = mRelativePathFactory.absolutePath(entry.getValue());
            Manifest manifest = mParsedManifests.get(manifestPath);
            if (manifest == null) {
                manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
            }
            if (manifest == null) {
                // The manifest file is gone, so its folder is forgotten.
                iterator.remove();
                removed = true;
                continue;
            }
            mParsedManifests.put(manifestPath, manifest);
            manifests.put(mRelativePathFactory.absolutePath(entry.getKey()), manifest);
        }
        if (removed) {
            save();
        }

        final List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Manifest> entry : manifests.entrySet()) {
            for (ManifestFile file : entry.getValue().getFiles()) {
                if (hash.equals(file.getSha256())) {
                    paths.add(new File(entry.getKey(), file.getPath()).getAbsolutePath());
                }
            }
        }
        return paths;
    }

    private Map<String, String> persistedManifests() {
        Map<String, String> manifests = mPersistedManifests;
        if (manifests == null) {
            manifests = new HashMap<>();
            final byte[] data = mDataStore.read();
            if (data != null) {
                try {
                    final JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    final Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        manifests.put(key, object.getString(key));
                    }
                } catch (Exception e) {
                    Log.error("Unable to read the manifest registry", e);
                }
            }
            mPersistedManifests = manifests;
        }
        return manifests;
    }

    private void save() {
        final JSONObject object = new JSONObject(persistedManifests());
        if (!mDataStore.write(object.toString().getBytes(StandardCharsets.UTF_8))) {
            Log.error("Unable to save the manifest registry");
        }
    }
}
