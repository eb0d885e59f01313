/*
 * Gson model of an alert: optional title and identifier, a nag type given as text, and buttons
 * that each hold a title and an action URL read from the JSON key actionURL.
 */
package fi.selbenix.editions.internal.model;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {

    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;

    @IntDef({NAG_TYPE_ALWAYS, NAG_TYPE_ONCE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {
    }

    @Nullable
    public String title;
    @Nullable
    public String identifier;
    @NonNull
    @SerializedName("nag_type")
    public String nagType;
    @Nullable
    public Button[] buttons;

    @NagType
    public int getNagType() {
        // Matching is case-sensitive; any other text, including null, logs a warning and falls
        // back to once rather than always.
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        } else if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        } else {
            Log.warn("Invalid nag type '" + nagType + "'.");
            return NAG_TYPE_ONCE;
        }
    }

    public static class Button {

        @Nullable
        public String title;
        @NonNull
        @SerializedName("actionURL")
        public String actionUrl;
    }
}
