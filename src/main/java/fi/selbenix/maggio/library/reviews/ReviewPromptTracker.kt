package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

/**
 * Counts the app's launches and remembers its first launch and the last review prompt, in the
 * preferences, and decides from them whether a prompt is due.
 */
class ReviewPromptTracker(
    private val preferences: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun onAppLaunch() {
        val editor = preferences.edit().putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1)
        if (!preferences.contains(KEY_FIRST_LAUNCH)) editor.putLong(KEY_FIRST_LAUNCH, now())
        editor.apply()
    }

    fun isPromptDue(config: ReviewPromptConfig): Boolean {
        if (preferences.getInt(KEY_LAUNCHES, 0) < config.minimumLaunches) return false
        val firstLaunch = preferences.getLong(KEY_FIRST_LAUNCH, now())
        if (daysSince(firstLaunch) < config.minimumDaysAsUser) return false
        val lastPrompt = preferences.getLong(KEY_LAST_PROMPT, -1)
        return lastPrompt < 0 || daysSince(lastPrompt) >= config.minimumDaysBetweenPrompts
    }

    fun onPromptShown() {
        preferences.edit().putLong(KEY_LAST_PROMPT, now()).apply()
    }

    /** Whole days, truncated. */
    private fun daysSince(time: Long) = TimeUnit.MILLISECONDS.toDays(now() - time)

    private companion object {
        const val KEY_LAUNCHES = "review_prompt_launches"
        const val KEY_FIRST_LAUNCH = "review_prompt_first_launch"
        const val KEY_LAST_PROMPT = "review_prompt_last_prompt"
    }
}
