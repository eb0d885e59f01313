package fi.selbenix.maggio.library.io.model

/**
 * Which asset pack page the e-paper download failure paywall shows (no setting of it is read yet).
 */
class EditionsErrorAssetMapping
