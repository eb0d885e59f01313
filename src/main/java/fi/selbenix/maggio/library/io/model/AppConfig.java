/*
 * Holds the app's configuration as read from JSON, mostly public fields named by @SerializedName,
 * plus helpers that turn raw values into checked answers. String modes are mapped to enums with
 * fallbacks, and tab configurations are looked up and filtered by group. The editions and consent
 * helpers each combine several fields into one result. TabGroupConfigProvider is served by a name
 * lookup over tabGroups, which getTabsForGroup builds on.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.common.appconfig.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

@Keep
public class AppConfig implements TabGroupConfigProvider {

    /**
     * Equals the serialized name of assetPackManifestUrl, so code can name this JSON key without
     * repeating the literal.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";

    /**
     * Null when the key is missing; containsIssues and getTabsForGroup treat that as having no
     * tabs.
     */
    @SerializedName("tabs_configuration")
    public @Nullable TabConfiguration[] tabConfigurations;

    @SerializedName("tab_groups")
    public @Nullable TabGroupConfig[] tabGroups;

    /**
     * Boolean flags such as this one stay false when their key is absent, since the constructor
     * sets nothing.
     */
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("key")
    public @Nullable String key;

    @SerializedName("iv")
    public @Nullable String iv;

    @SerializedName("richie_app_id")
    public @Nullable String richieAppId;

    @SerializedName("analytics_configuration")
    public @Nullable @Keep HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    @SerializedName("entitlements_url")
    public @Nullable String entitlementsUrl;

    @SerializedName("registration_url")
    public @Nullable String registrationUrl;

    @SerializedName("authentication_url")
    public @Nullable String authenticationUrl;

    @SerializedName("entitlements_method")
    public @Nullable String entitlementsMethod;

    @SerializedName("sign_in_title")
    public @Nullable String signInTitle;

    @Nullable
    @SerializedName("books")
    public BooksConfig booksConfig;

    @Nullable
    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;

    @SerializedName("news_cache_config")
    public @Nullable NewsCacheConfig newsCacheConfig;

    @SerializedName("news_layouts_asset")
    public @Nullable String news3000Asset;

    @SerializedName("review_prompt")
    public @Nullable ReviewPromptConfig reviewPromptConfig;

    @SerializedName("show_on_launch")
    public @Nullable List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;

    /**
     * Private and kept as the raw string; within this class it is read only by getAppLogoPosition,
     * which maps it to an enum.
     */
    private @Nullable @SerializedName("applogo_position") String applogoPosition;

    @SerializedName("settings_view")
    public @Nullable SettingsViewConfiguration settingsViewConfiguration;

    @SerializedName("in_app_update_config")
    public @Nullable InAppUpdateConfig inAppUpdateConfig;

    /**
     * Kept as the raw string; getNavigationMode maps it and falls back to AUTO.
     */
    @SerializedName("navigation_mode")
    public @Nullable String navigationMode;

    @SerializedName("remote_reporting")
    public @Nullable Collection<RemoteReporting> remoteReporting;

    @SerializedName("push_notifications_configuration")
    public @Nullable PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName("disable_android_article_swiper_overscroll_fix")
    public boolean disableArticleSwiperOverscrollFix;

    @SerializedName("miniplayer")
    public @Nullable MiniplayerConfig miniplayerConfig;

    @SerializedName("enable_android_appconfig_change_restart")
    public boolean enableAppconfigChangeRestart;

    @SerializedName("maggio_bookmarks")
    public @Nullable BookmarksConfiguration bookmarksConfiguration;

    @SerializedName("force_foreground_restart")
    public @Nullable String forceForegroundRestartIdentifier;

    @SerializedName("asset_pack_manifest_url")
    public @Nullable String assetPackManifestUrl;

    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;

    @SerializedName("paywall")
    public @Nullable PaywallConfiguration paywallConfiguration;

    public NewsConfig newsConfig;
    public @Nullable OAuth2Config oauth2Config;

    public @Nullable EditionsErrorAssetMapping editionsErrorAssetMapping;

    /**
     * The cmp_config value goes through RawJsonAdapter into a String; it is separate from
     * externalCmpConfig below, which has no serialized name and is the field getConsentUIConfig
     * reads.
     */
    @SerializedName("cmp_config")
    @JsonAdapter(RawJsonAdapter.class)
    public @Nullable String externalCmpConfigJson;

    @Nullable
    public CmpConfig externalCmpConfig;

    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;

    @SerializedName("editions_issue_list_url_template")
    public @Nullable String editionsIssueListUrlTemplate;

    @SerializedName("editions_orgs")
    public @Nullable String[] editionsOrgs;

    @SerializedName("editions_issue_metadata_url")
    public @Nullable String editionsIssueMetadataUrl;

    public AppUiConfiguration appUiConfiguration;

    public @Nullable PrivacyPolicyConfiguration privacyPolicyConfiguration;

    public SpecialTabsConfiguration specialTabsConfiguration;

    public BottomTabBarConfiguration bottomTabBarConfiguration;

    // It's kept as json and parsed & used by the ad provider
    @SerializedName("ad_provider_config")
    @JsonAdapter(RawJsonAdapter.class)
    public @Nullable String adProviderConfig;

    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;

    public AppColorConfiguration colorsConfiguration;

    public TopBarConfig topBarConfig;

    @SerializedName("alert")
    public @Nullable AlertDescription alertConfiguration;

    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;

    public boolean hasBooksConfig;

    /** The title of an issue's purchase button when the issue is sold in several products. */
    @SerializedName("purchase_button_has_options_title")
    public @Nullable String purchaseButtonHasOptionsTitle;

    /**
     * The text shown to a signed-in user without access to an issue, in place of the app's own;
     * as that one, a format with the account name and the product name.
     */
    @SerializedName("user_is_signed_in_no_access_template")
    public @Nullable String userIsSignedInNoAccessTemplate;

    /** The sign-in view's items, when the app signs in with its own login view. */
    @SerializedName("login_view_configuration")
    public @Nullable LoginViewConfiguration loginViewConfiguration;

    /** The product tags whose issue entitlement gives access to everything (e.g. all news articles). */
    @SerializedName("all_access_entitlement_product_tags")
    public @Nullable String[] allAccessEntitlementProductTags;

    /**
     * Left empty, so an instance built through it keeps every field null or false until the JSON
     * supplies a value.
     */
    public AppConfig() {
    }

    /**
     * @return Whether there is display-level configuration in there
     */
    public boolean containsIssues() {
        // No tab list means no issue-level configuration; an empty array also ends in false below.
        if (tabConfigurations == null) {
            return false;
        }

        // Stops at the first tab that has a product tag, product tags, main product tags or a
        // springboard configuration; e.g. one tab with only productTag set makes the result true.
        for (TabConfiguration configuration : tabConfigurations) {
            if (configuration.productTag != null || configuration.getProductTags() != null || configuration.mainProductTags != null
                    || configuration.getSpringboardConfig() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the app has the e-paper (maggio) issues: the same as {@link #containsIssues()}.
     */
    public boolean isMaggioEnabled() {
        // Delegates, so both names always give the same answer and changing containsIssues changes
        // this too.
        return containsIssues();
    }

    @Override
    @Nullable
    public TabGroupConfig getGroupConfig(@Nullable String group) {
        if (tabGroups == null) {
            return null;
        }

        // Returns the first group whose name equals the argument, so when names repeat, the later
        // groups are never found.
        for (TabGroupConfig tabGroupConfig : tabGroups) {
            if (tabGroupConfig.getName().equals(group)) {
                return tabGroupConfig;
            }
        }

        return null;
    }

    @Nullable
    public List<TabConfiguration> getTabsForGroup(@Nullable String group) {
        TabGroupConfig config = getGroupConfig(group);
        // An unknown group gives null, while a known group without matching tabs gives an empty
        // list, so callers can tell the two apart.
        if (config == null) {
            return null;
        }

        List<TabConfiguration> tabs = new ArrayList<>();
        if (tabConfigurations == null) {
            return tabs;
        }
        // The result follows the order of tabConfigurations, not the group's own order; e.g. tabs
        // [a, b, c] with a group for which hasTabId accepts c and a give [a, c].
        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (config.hasTabId(tabConfiguration.getIdentifier())) {
                tabs.add(tabConfiguration);
            }
        }

        return tabs;
    }

    public NavigationMode getNavigationMode() {
        if (navigationMode != null) {
            try {
                // Uppercasing with Locale.ROOT keeps the match independent of the device language,
                // so "auto" maps to AUTO everywhere; a value that is no constant name throws and
                // is logged.
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }
        // Reached both when the key is missing and when its value matched no constant.
        return NavigationMode.AUTO;
    }

    @NonNull
    public AppLogoPosition getAppLogoPosition() {
        if (applogoPosition != null) {
            try {
                // Same mapping as for navigation mode, but an unknown value is logged at error
                // level and the result falls back to LEFT.
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    public boolean hasRichieAppId() {
        // The literal string "null" counts as no id, as does a missing key; any other string, even
        // an empty one, counts as an id.
        return richieAppId != null && !"null".equals(richieAppId);
    }

    @Nullable
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        // When PrivacyPolicy workflow applies, then it adds the consent description
        // from the policy prompt
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }

        // When not --  we get it from the external CMP config
        if (externalCmpConfig != null) {
            // Reached only when there is no privacy policy prompt.
            return externalCmpConfig.getUiConfig();
        }

        return null;
    }

    public boolean isEditionsSdkEnabled() {
        // All three editions values must be present; an empty editionsOrgs array still counts as
        // present.
        boolean editionsSdkConfigured = editionsIssueListUrlTemplate != null && editionsOrgs != null && editionsIssueMetadataUrl != null;
        // The flag alone is not enough: e.g. enableEditionsSdk true with editionsIssueMetadataUrl
        // missing gives false.
        return enableEditionsSdk && editionsSdkConfigured;
    }

    public @Nullable URL getEditionsIssueMetadataUrl() {
        if (editionsIssueMetadataUrl == null) {
            return null;
        }

        // A string without a scheme, for instance, makes the URL constructor throw
        // MalformedURLException; it is logged and null returned, the same result as a missing key,
        // so callers cannot tell the two apart.
        try {
            return new URL(editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
            return null;
        }
    }
}
