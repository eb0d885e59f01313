/*
 * Login screen description that Gson fills from JSON, with snake_case names mapped through
 * SerializedName, holding an ordered array of items. createBasicLoginConfiguration builds a
 * fallback with a single sign-in item that has a username field, a password field and one sign-in
 * button, all labelled through LocaleContext. getItem and isPaywallSignInConfiguration query the
 * items by their parsed Type.
 */
package fi.selbenix.maggio.library.login.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.timesunion.newsapp.R;

import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.Arrays;

public class LoginViewConfiguration {

    public boolean legacy;

    public LoginViewItem[] items;

    @SerializedName("generic_information_title")
    public String genericInformationTitle;

    @SerializedName("generic_information")
    public String genericInformation;

    /**
     * The item title and the button label share the same localized sign-in string. legacy stays
     * false and both generic information fields stay null.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(@NonNull final LocaleContext localeContext) {
        final String signIn = localeContext.getString(R.string.ui_action_sign_in);
        final LoginViewConfiguration loginViewConfiguration = new LoginViewConfiguration();
        final LoginViewItem loginViewItem = new LoginViewItem();
        loginViewItem.title = signIn;
        loginViewItem.type = "sign_in";
        loginViewItem.buttons = new LoginViewItemButton[1];
        loginViewItem.buttons[0] = new LoginViewItemButton();
        loginViewItem.buttons[0].action = "sign_in";
        loginViewItem.buttons[0].name = "sign_in";
        loginViewItem.buttons[0].label = signIn;
        loginViewItem.fields = new LoginViewItemField[2];
        loginViewItem.fields[0] = new LoginViewItemField();
        loginViewItem.fields[0].name = LoginViewItemField.FIELD_USERNAME;
        loginViewItem.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);
        loginViewItem.fields[1] = new LoginViewItemField();
        loginViewItem.fields[1].name = LoginViewItemField.FIELD_PASSWORD;
        loginViewItem.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);

        loginViewConfiguration.items = new LoginViewItem[1];
        loginViewConfiguration.items[0] = loginViewItem;

        return loginViewConfiguration;
    }

    /**
     * Returns the first item whose parsed type matches, or null when none does. Several raw
     * strings can map to one Type, for example "external_url" and "external_browser".
     */
    public LoginViewItem getItem(@NonNull final LoginViewItem.Type type) {
        for (LoginViewItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    public boolean isPaywallSignInConfiguration() {
        // Only the first item is checked, so a paywall item at any later position does not count,
        // and an empty array gives false.
        return items.length >= 1 && items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
    }

    @Override
    public String toString() {
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }
}
