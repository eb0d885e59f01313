package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.GsonProvider;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's side of the app's state, kept in the default preferences: the app config (its JSON
 * and ETag, as fetched from the distribution service), the sign-in data and the storage location.
 * One instance per process ({@link #newInstance}).
 */
public class UserProfile {

    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    private static final String PREFIX = "fi.selbenix.maggio.library.UserProfile.";
    static final String KEY_APP_CONFIG = PREFIX + "WHO_AM_I";
    static final String KEY_APP_CONFIG_ETAG = PREFIX + "WHO_AM_I_ETAG";
    private static final String KEY_BASIC_AUTHORIZATION = PREFIX + "AUTH";
    private static final String KEY_AUTHORIZATION = PREFIX + "AUTHORIZATION";
    private static final String KEY_DISTFREE_TOKEN = PREFIX + "DISTFREE_TOKEN";
    private static final String KEY_USER_NAME = PREFIX + "USER_NAME";
    private static final String KEY_STORAGE_LOCATION = PREFIX + "STORAGE_LOCATION";

    @Nullable
    private static UserProfile instance;

    private final Context context;
    private final SharedPreferences preferences;
    /** The ETag of the stored issues list. */
    @NonNull
    public final IssuesEtagStore issuesEtagStore;
    private final BehaviorSubject<AppConfig> appConfigSubject = BehaviorSubject.create();
    private final List<WeakReference<AppConfigListener>> appConfigListeners = new ArrayList<>();

    /** The JSON that {@link #parsedAppConfig} was parsed from. */
    @Nullable
    private String parsedAppConfigJson;
    @Nullable
    private AppConfig parsedAppConfig;

    private UserProfile(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = AndroidVersionUtils.legacyPreferences(this.context);
        this.issuesEtagStore = new IssuesEtagStore(preferences);
        AppConfig appConfig = getAppConfig();
        if (appConfig != null) {
            appConfigSubject.onNext(appConfig);
        }
    }

    /**
     * The process's profile: the same object for each call with the same application.
     */
    @NonNull
    public static synchronized UserProfile newInstance(@NonNull Context context) {
        UserProfile profile = instance;
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (profile == null || profile.context != applicationContext) {
            profile = new UserProfile(applicationContext);
            instance = profile;
        }
        return profile;
    }

    /* App config */

    /**
     * The stored app config, parsed with the app's Gson; null when none is stored or it does not
     * parse.
     */
    @Nullable
    public synchronized AppConfig getAppConfig() {
        String json = preferences.getString(KEY_APP_CONFIG, null);
        if (json == null) {
            parsedAppConfigJson = null;
            parsedAppConfig = null;
            return null;
        }
        if (!json.equals(parsedAppConfigJson)) {
            parsedAppConfigJson = json;
            parsedAppConfig = parseAppConfig(json);
        }
        return parsedAppConfig;
    }

    @Nullable
    private static AppConfig parseAppConfig(@NonNull String json) {
        try {
            return GsonProvider.getDefaultGson().fromJson(json, AppConfig.class);
        } catch (JsonParseException | IllegalStateException e) {
            Log.error("Stored app config does not parse", e);
            return null;
        }
    }

    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    /** The stored config now and each config stored after it. */
    @NonNull
    public Observable<AppConfig> getAppConfigObservable() {
        return appConfigSubject;
    }

    /** The ETag the stored app config came with, sent back as If-None-Match. */
    @Nullable
    public String getAppConfigEtag() {
        return preferences.getString(KEY_APP_CONFIG_ETAG, null);
    }

    /**
     * Stores a fetched app config JSON and its ETag (a null ETag removes the stored one), then
     * tells the observers. Returns false, storing nothing, when the JSON does not parse as an app
     * config.
     */
    public boolean setAppConfig(@NonNull String json, @Nullable String etag) {
        AppConfig appConfig = parseAppConfig(json);
        if (appConfig == null) {
            return false;
        }
        synchronized (this) {
            preferences.edit()
                    .putString(KEY_APP_CONFIG, json)
                    .putString(KEY_APP_CONFIG_ETAG, etag)
                    .commit();
            parsedAppConfigJson = json;
            parsedAppConfig = appConfig;
        }
        appConfigSubject.onNext(appConfig);
        List<WeakReference<AppConfigListener>> listeners;
        synchronized (appConfigListeners) {
            listeners = new ArrayList<>(appConfigListeners);
        }
        for (WeakReference<AppConfigListener> reference : listeners) {
            AppConfigListener listener = reference.get();
            if (listener != null) {
                listener.onAppConfigUpdated();
            }
        }
        return true;
    }

    /** Listeners are held weakly: registering does not keep them alive. */
    public void addAppConfigListener(@NonNull AppConfigListener listener) {
        synchronized (appConfigListeners) {
            appConfigListeners.add(new WeakReference<>(listener));
        }
    }

    @Nullable
    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.tabConfigurations : null;
    }

    /**
     * The tabs of the app config less those that belong to a tab group (a group shows its tabs
     * itself); all tabs when there are no groups.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null || appConfig.tabConfigurations == null) {
            return null;
        }
        if (appConfig.tabGroups == null) {
            return appConfig.tabConfigurations;
        }
        List<TabConfiguration> tabs = new ArrayList<>();
        for (TabConfiguration tab : appConfig.tabConfigurations) {
            boolean inGroup = false;
            for (TabGroupConfig group : appConfig.tabGroups) {
                if (group.hasTabId(tab.getIdentifier())) {
                    inGroup = true;
                    break;
                }
            }
            if (!inGroup) {
                tabs.add(tab);
            }
        }
        return tabs.toArray(new TabConfiguration[0]);
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.httpAnalyticsConfiguration : null;
    }

    @Nullable
    public AppUiConfiguration getUIConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.appUiConfiguration : null;
    }

    public boolean isUserLoginEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isUserLoginEnabled;
    }

    public boolean hasLoginViewConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.loginViewConfiguration != null;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isIapEnabled;
    }

    /* Storage */

    @NonNull
    public StorageOption getStorageLocation() {
        String stored = preferences.getString(KEY_STORAGE_LOCATION, null);
        if (stored != null) {
            try {
                return StorageOption.valueOf(stored);
            } catch (IllegalArgumentException e) {
                Log.error("Unknown storage location " + stored);
            }
        }
        return StorageOption.INTERNAL;
    }

    public void setStorageLocation(@NonNull StorageOption storageLocation) {
        preferences.edit().putString(KEY_STORAGE_LOCATION, storageLocation.name()).apply();
    }

    /* Sign-in */

    /** The authorization header value of the signed-in user ("MaggioBearer ..."), if any. */
    @Nullable
    public String getAuthorization() {
        return preferences.getString(KEY_AUTHORIZATION, null);
    }

    public void setAuthorization(@Nullable String authorization) {
        preferences.edit().putString(KEY_AUTHORIZATION, authorization).apply();
    }

    /** The user's Basic authorization, if any. */
    @Nullable
    public String getBasicAuthorization() {
        return preferences.getString(KEY_BASIC_AUTHORIZATION, null);
    }

    public void setBasicAuthorization(@Nullable String basicAuthorization) {
        preferences.edit().putString(KEY_BASIC_AUTHORIZATION, basicAuthorization).apply();
    }

    /** The token the distribution service gave the user (a JWT). */
    @Nullable
    public String getDistfreeToken() {
        return preferences.getString(KEY_DISTFREE_TOKEN, null);
    }

    public void setDistfreeToken(@Nullable String distfreeToken) {
        preferences.edit().putString(KEY_DISTFREE_TOKEN, distfreeToken).apply();
    }

    @Nullable
    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(@Nullable String userName) {
        preferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public boolean isAuthenticated() {
        return getAuthorization() != null || getBasicAuthorization() != null || getDistfreeToken() != null;
    }

    /** Signs the user out: forgets the authorizations, the token and the user name. */
    public void clearAuthorization() {
        preferences.edit()
                .remove(KEY_AUTHORIZATION)
                .remove(KEY_BASIC_AUTHORIZATION)
                .remove(KEY_DISTFREE_TOKEN)
                .remove(KEY_USER_NAME)
                .apply();
    }
}
