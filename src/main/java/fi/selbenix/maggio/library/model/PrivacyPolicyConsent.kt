package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's privacy policy consent, when the app config asks for one: with an external consent
 * management platform ([externalCmpConfig]) the consent that platform stores (the IAB TCF purpose
 * consents in the app's default preferences), otherwise, with a privacy policy prompt, the keys the
 * user accepted in the app's own prompt (kept in [preferences]). Null when the config has neither.
 */
fun createPrivacyPolicyConsent(
    privacyPolicyConfiguration: PrivacyPolicyConfiguration?,
    externalCmpConfig: CmpConfig?,
    context: Context,
    preferences: SharedPreferences,
): PrivacyPolicyConsentInterface? = when {
    externalCmpConfig != null -> IabTcfPrivacyPolicyConsent(
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    )
    privacyPolicyConfiguration?.privacyPolicyPrompt != null -> PreferencesPrivacyPolicyConsent(preferences)
    else -> null
}

/** Tells the listeners of a consent when its accepted keys change. */
abstract class ObservablePrivacyPolicyConsent : PrivacyPolicyConsentInterface {
    private val listeners = CopyOnWriteArrayList<PrivacyPolicyConsentListener>()

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: PrivacyPolicyConsentListener) {
        listeners.remove(listener)
    }

    protected fun notifyListeners() {
        val keys = acceptedKeys
        listeners.forEach { it.onPrivacyPolicyConsentChanged(keys) }
    }
}

/** The keys the user accepted in the app's own privacy policy prompt, kept in [preferences]. */
class PreferencesPrivacyPolicyConsent(private val preferences: SharedPreferences) : ObservablePrivacyPolicyConsent() {
    // Kept in a field: SharedPreferences holds its change listeners weakly.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ACCEPTED_KEYS) notifyListeners()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    override val acceptedKeys: Set<String>
        get() = preferences.getStringSet(ACCEPTED_KEYS, null)?.toSet() ?: emptySet()

    private companion object {
        const val ACCEPTED_KEYS = "privacy_policy_accepted_keys"
    }
}

/**
 * The consent an external consent management platform stores by the IAB TCF rules: the purposes
 * the user consented to, as their numbers ("1", "2", ...), from IABTCF_PurposeConsents.
 */
class IabTcfPrivacyPolicyConsent(private val preferences: SharedPreferences) : ObservablePrivacyPolicyConsent() {
    // Kept in a field: SharedPreferences holds its change listeners weakly.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == PURPOSE_CONSENTS) notifyListeners()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    override val acceptedKeys: Set<String>
        get() = preferences.getString(PURPOSE_CONSENTS, null).orEmpty()
            .mapIndexedNotNull { index, bit -> if (bit == '1') (index + 1).toString() else null }
            .toSet()

    private companion object {
        const val PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
    }
}
