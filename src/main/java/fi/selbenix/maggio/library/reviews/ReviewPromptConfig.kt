package fi.selbenix.maggio.library.reviews

import com.google.gson.annotations.SerializedName

/**
 * The app config's "review_prompt": when the app may ask the user for a Play review. Gson leaves a
 * missing number 0 (no minimum).
 *
 * @property minimumLaunches Launches of the app before the first prompt.
 * @property minimumDaysAsUser Days since the first launch before the first prompt.
 * @property minimumDaysBetweenPrompts Days between two prompts.
 */
data class ReviewPromptConfig(
    @SerializedName("minimum_launches") val minimumLaunches: Int = 0,
    @SerializedName("minimum_days_as_user") val minimumDaysAsUser: Int = 0,
    @SerializedName("minimum_days_between_prompts") val minimumDaysBetweenPrompts: Int = 0,
)
