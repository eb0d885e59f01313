/*
 * Singleton that stores the app configuration string and its ETag in the default shared
 * preferences and notifies registered listeners when it is set. configure must run first to create
 * the editor: setting a config before that throws IllegalStateException, while cleaning does
 * nothing. In preview deployments the config JSON is rewritten with preview server and app
 * identifiers before it is stored. Listeners are held weakly, so one that nothing else references
 * stops being called.
 */
package fi.selbenix.maggio.library.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum AppConfigUpdate {

    INSTANCE;

    public interface Listener {
        void onAppConfigUpdated();
    }

    public interface ListenerRunnable {
        void run(@NonNull final Listener listener);
    }

    /**
     * Guarded by its own monitor. Entries whose listener has been collected are never removed,
     * only skipped.
     */
    public final List<WeakReference<Listener>> mUpdateListeners = new ArrayList<>();

    private void updateListeners(@NonNull final ListenerRunnable runnable) {
        synchronized (mUpdateListeners) {
            // Iterates over a copy, so a listener that registers another listener during its
            // callback does not cause a ConcurrentModificationException. The monitor is reentrant,
            // so that call does not block.
            for (final WeakReference<Listener> listener : new ArrayList<>(mUpdateListeners)) {
                final Listener listenerReference = listener.get();
                if (null != listenerReference) {
                    runnable.run(listenerReference);
                }
            }
        }
    }

    public void addUpdateListener(@NonNull final Listener listener) {
        synchronized (mUpdateListeners) {
            // Duplicates are not filtered, so a listener added twice is called twice.
            mUpdateListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Null until configure runs. The same editor is then reused for every later write.
     */
    @Nullable
    public SharedPreferences.Editor mEditor;

    /**
     * Suppresses the lint warning about edit() without a commit, since apply is called later by
     * the clean and set methods.
     */
    @SuppressLint("CommitPrefEdits")
    public void configure(@NonNull final Context context) {
        mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public void cleanAppConfigWithoutNotifying() {
        // Unlike setAppConfigWithoutNotifying, an unconfigured instance is silently skipped here.
        if (mEditor == null) {
            return;
        }

        mEditor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I");
        mEditor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG");
        mEditor.apply();
    }

    public void setAppConfig(@Nullable final String config, @Nullable final String etag) {
        Assertions.assertMainThread();
        setAppConfigWithoutNotifying(config, etag);
        // Listeners run synchronously on the main thread, after the values have been queued with
        // apply.
        updateListeners(Listener::onAppConfigUpdated);
    }

    public void setAppConfigWithoutNotifying(@Nullable String config, @Nullable final String etag) {
        Assertions.assertMainThread();
        // Concatenating with an empty string logs "null" for a null config instead of passing null
        // to the logger.
        Log.debug(config + "");
        if (null == mEditor) {
            throw new IllegalStateException("This class has not been configured");
        } else {
            // Only non-empty configs in preview mode are rewritten. If the JSON does not parse,
            // the original string is stored unchanged.
            if ((LibraryDeployment.INSTANCE.isPreview()) && (null != config) && (config.length() > 0)) {
                try {
                    final JSONObject previewObj = new JSONObject(config);
                    previewObj.put("server_name", AuthorUtils.previewId);
                    String currentSelectedAppId = AuthorUtils.richieAppId;
                    // Both a real null and the literal text "null" count as missing and are
                    // replaced by a fixed placeholder id.
                    if (null == currentSelectedAppId || "null".equals(currentSelectedAppId)) {
                        currentSelectedAppId = "fi.selbenix.maggio.missing.richieappid";
                    }
                    previewObj.put("richie_app_id", currentSelectedAppId);
                    config = previewObj.toString();
                } catch (final JSONException je) {
                    je.printStackTrace();
                }
            }
            // Passing null to putString is equivalent to removing the key, so a null config or
            // etag clears the stored value.
            mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", config);
            mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag);
            mEditor.apply();
        }
    }

}
