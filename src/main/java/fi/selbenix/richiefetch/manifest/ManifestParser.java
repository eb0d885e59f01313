/*
 * Turns manifest JSON text into a Manifest whose ManifestFile entries carry absolute URLs, each
 * resolved against baseURL. An entry with a missing byte size, path or sha256 is only skipped with
 * a warning. A missing or unknown encryption value, a repeated path, a URL that can't be built,
 * malformed JSON, or no usable entries at all makes the method return null instead of throwing.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestParser {


    
    public static Manifest parseManifest(String manifestContent, String baseURL) {
        try {
            JSONObject manifestObject = new JSONObject(manifestContent);

            ArrayList<ManifestFile> files = new ArrayList<>();

            JSONArray filesArray = manifestObject.getJSONArray("files");
            HashSet<String> fileIdentifiers = new HashSet<>();
            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject attachmentObject = filesArray.getJSONObject(i);
                // The defaults -1 and "" mark absent fields, so the checks below can skip such an
                // entry rather than abort the whole parse.
                long contentBytes = attachmentObject.optLong("bytes", -1);
                String filePath = attachmentObject.optString("file", "");
                String sha256 = attachmentObject.optString("sha256", "");
                // 0 when the entry is unencrypted, 1 for "v1" encryption
                int encryption;
                // An explicit JSON null counts as unencrypted, but an absent key or any string
                // other than "v1" rejects the whole manifest.
                if (attachmentObject.has("encryption")) {
                    if (attachmentObject.isNull("encryption")) {
                        encryption = 0;
                    } else {
                        if ("v1".equals(attachmentObject.getString("encryption"))) {
                            encryption = 1;
                        } else {
                            Log.error("Manifest file entry contains invalid encryption type - " + attachmentObject);
                            return null;
                        }
                    }
                } else {
                    Log.error("Manifest file entry does not contain encryption type - " + attachmentObject);
                    return null;
                }
                // Encryption is checked before these field checks, so an entry that is later
                // skipped must still carry a valid encryption value.
                if (contentBytes < 0) {
                    Log.warn("Manifest file entry contains invalid byte size - " + attachmentObject);
                } else if (filePath.isEmpty()) {
                    Log.warn("Manifest file entry contains invalid relative path - " + attachmentObject);
                } else if (sha256.isEmpty()) {
                    Log.warn("Manifest file entry contains invalid sha256 - " + attachmentObject);
                } else {
                    // Only entries that passed the field checks are tracked here, so a skipped
                    // entry never counts as a duplicate.
                    if (fileIdentifiers.contains(filePath)) {
                        Log.error("Manifest contains same file multiple times - " + attachmentObject);
                        return null;
                    }
                    fileIdentifiers.add(filePath);
                    String fullPath;
                    try {
                        // Resolution follows URI rules: a base ending in "/a/m.json" with file
                        // "img/x.png" gives ".../a/img/x.png". A relative baseURL makes toURL
                        // throw, and the outer catch then returns null.
                        fullPath = new URI(baseURL).resolve(filePath).toURL().toString();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return null;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (fullPath == null) {
                        return null;
                    }
                    ManifestFile file = new ManifestFile(fullPath, filePath, sha256, contentBytes, encryption);
                    files.add(file);
                }
            }
            // This also covers a manifest whose entries were all skipped by the warnings above.
            if(files.isEmpty()) {
                Log.error("Manifest is empty");
                return null;
            }
            return new Manifest(files);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
