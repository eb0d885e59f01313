/*
 * One entry of a login configuration, holding display texts, buttons, fields, a URL and optional
 * colors filled in by Gson. getType maps the raw type string to the Type enum on every call.
 * getResourceId maps three of those types to button title resources, and the color getters convert
 * hex strings to ints through ColorUtils.
 */
package fi.selbenix.maggio.library.login.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.timesunion.newsapp.R;

import fi.selbenix.common.utils.ColorUtils;

import java.util.Arrays;

public class LoginViewItem {

    public String title;
    public String subtitle;
    public String description;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;

    /**
     * Raw value from the JSON. getType compares it exactly, so any difference in case or spelling
     * yields INVALID.
     */
    @NonNull
    public String type;

    @SerializedName("button_background_color")
    public String buttonBackgroundColor;

    @SerializedName("button_text_color")
    public String buttonTextColor;

    @SerializedName("external_authenticator")
    public String externalAuthenticator;

    /**
     * Converted from the stored hex string by ColorUtils on each call, not cached.
     */
    public int getButtonBackgroundColor() {
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    /**
     * Returns -1 for every type except SIGN_IN, REGISTER and FORGOT_PASSWORD, so callers must
     * check the result before using it as a resource id.
     */
    public int getResourceId() {
        if (getType() == Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        } else if (getType() == Type.REGISTER) {
            return R.string.ui_button_title_register;
        } else if (getType() == Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        } else {
            return -1;
        }
    }

    public Type getType() {
        if (type.equals("register")) {
            return Type.REGISTER;
        } else if (type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if (type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if (type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        } else if (type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        } else if (type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        } else {
            return Type.INVALID;
        }
    }

    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN
    }

    /**
     * Only the background color is checked, so buttonTextColor can still be null when this returns
     * true.
     */
    public boolean hasCustomButtonColors() {
        return buttonBackgroundColor != null;
    }

    @Override
    public String toString() {
        // Leaves out description, the color fields and externalAuthenticator.
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
