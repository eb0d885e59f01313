package fi.selbenix.maggio.library.io.model

/**
 * The app config's "miniplayer" (no setting of it is read yet).
 */
class MiniplayerConfig
