/*
 * Holds a manifest's files in the given order.
 */
package fi.selbenix.richiefetch.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of files to download.
 */
public class Manifest {
    private final List<ManifestFile> mFiles;

    public Manifest(List<ManifestFile> files) {
        // The copy keeps later changes to the caller's list out.
        mFiles = new ArrayList<>(files);
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }
}
