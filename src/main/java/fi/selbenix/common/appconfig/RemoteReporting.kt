package fi.selbenix.common.appconfig

import kotlinx.serialization.Serializable

/**
 * One entry of the configuration's "remote_reporting" list, handed as a whole to crash
 * reporting. The app reads none of its fields.
 */
@Serializable
class RemoteReporting
