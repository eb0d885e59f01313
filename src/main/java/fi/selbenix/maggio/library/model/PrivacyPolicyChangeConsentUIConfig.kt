package fi.selbenix.maggio.library.model

/**
 * The texts of the consent view shown when the privacy policy changes (from the privacy policy
 * prompt or the external CMP config).
 */
class PrivacyPolicyChangeConsentUIConfig
