/*
 * Sends analytics events as HTTP POSTs through the download queue. Each body is built under a lock
 * from the logger's current state: global attributes, external attributes, the sign-in flag and
 * the session id. The session methods set that id, and an event sent outside a session carries it
 * as null. onEvent renders the body at once and queues the upload; the listener only logs the
 * outcome.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Posts each event to the configured analytics endpoint. The body is the configuration's mustache
 * template rendered from the event's attributes, or else JSON:
 * `{"event", "timestamp", "session_id", "app_install_id", "app_set_id", "signed_in", "attributes"}`,
 * where the attributes are the global, then the external, then the event's own (later wins).
 *
 * @param globalAttributes Global attributes to start with; setGlobalAttributes replaces them.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration,
    private val appSetInfo: AppSetInfo?,
    private val queue: IUrlDownloadQueue,
    private val userAgent: String,
    private val privacyPolicyConsentProvider: PrivacyPolicyConsentProvider,
    private val appInstallIdentifier: AppInstallIdentifier?,
    globalAttributes: JSONObject?,
    private val sharedStateStorage: SharedStateStorage,
) : LibraryEventLogger {

    /** Gives the consent in force when an event is sent, or null when there is none to ask. */
    fun interface PrivacyPolicyConsentProvider {
        fun privacyPolicyConsent(): PrivacyPolicyConsentInterface?
    }

    /**
     * Guards all the mutable state below. Both the setters and body rendering take it, so one
     * event never mixes the states before and after an update.
     */
    private val lock = Any()
    /**
     * A null from the constructor or setGlobalAttributes becomes an empty object, so rendering
     * needs no null check.
     */
    private var globalAttributes: JSONObject = globalAttributes ?: JSONObject()
    private val externalAttributes = LinkedHashMap<String, Any>()
    private var signedIn = false
    private var sessionId: String? = null

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        synchronized(lock) { this.globalAttributes = globalAttributes ?: JSONObject() }
    }

    override fun setSignedIn(signedIn: Boolean) {
        synchronized(lock) { this.signedIn = signedIn }
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>?) {
        // Adds to the earlier external attributes instead of replacing them; a null map changes
        // nothing.
        synchronized(lock) { externalAttributes?.let { this.externalAttributes.putAll(it) } }
    }

    override fun removeExternalAttribute(externalAttribute: String?) {
        synchronized(lock) { externalAttributes.remove(externalAttribute) }
    }

    override fun startSession() {
        synchronized(lock) { sessionId = UUID.randomUUID().toString() }
    }

    override fun resumeSession() {
        // Keeps an ongoing session's id and makes a new one only when none is open, unlike
        // startSession, which always replaces it.
        synchronized(lock) { if (sessionId == null) sessionId = UUID.randomUUID().toString() }
    }

    override fun endSession() {
        synchronized(lock) { sessionId = null }
    }

    override fun onCreate(context: Context?) {}

    override fun onEvent(event: Event) {
        // Only rendering happens under the lock; the download is built and queued outside it. A
        // null body comes only from a template with an unclosed tag, and the event is then
        // dropped.
        val body = synchronized(lock) { renderBody(event) } ?: run {
            Log.warn("Analytics event not sent: the body template could not be rendered")
            return
        }
        val download = queue.urlDownloadFactory.downloadToMemory(configuration.url).apply {
            requestMethod = URLDownload.RequestMethod.POST
            // With a template, the content type is left as the download already has it; only the
            // JSON body sets one.
            contentType = if (configuration.bodyTemplate == null) "application/json" else contentType
            setRequestHeader("User-Agent", userAgent)
            configuration.headers?.forEach { (name, value) -> setRequestHeader(name, value) }
            bytesToUpload = body.toByteArray(Charsets.UTF_8)
            setListener(object : URLDownloadListener {
                override fun downloadSucceeded(download: URLDownload) {
                    Log.debug("Analytics event sent: ${event.name}")
                }

                override fun downloadFailed(download: URLDownload, error: Exception?) {
                    Log.warn("Analytics event failed: ${event.name} (${download.httpStatusCode})")
                }
            })
        }
        queue.queueDownload(download)
    }

    private fun renderBody(event: Event): String? {
        val attributes = LinkedHashMap<String, Any?>()
        // The merge order sets precedence: global first, then external, then the event's own, each
        // later put overwriting the same key. For example, global {"screen":"home"} plus event
        // {"screen":"article"} gives "article".
        globalAttributes.keys().forEach { attributes[it] = globalAttributes.opt(it) }
        attributes.putAll(externalAttributes)
        event.attributes?.let { attributes.putAll(it) }

        val template = configuration.bodyTemplate
        if (template != null) {
            // The fixed fields are put after the merged attributes and so override attributes of
            // the same name; for example, an attribute "event" is replaced by the event's name.
            val values = HashMap<String, Any?>(attributes)
            values["event"] = event.name
            values["timestamp"] = timestamp()
            values["session_id"] = sessionId
            values["app_install_id"] = appInstallIdentifier?.identifier
            values["app_set_id"] = appSetInfo?.identifier
            values["signed_in"] = signedIn
            return HttpEventMustacheBodyRenderer.renderTemplate(template, values)
        }
        return JSONObject().apply {
            put("event", event.name)
            put("timestamp", timestamp())
            // Absent ids are written as JSON null rather than left out, so every key is present in
            // the body.
            put("session_id", sessionId ?: JSONObject.NULL)
            put("app_install_id", appInstallIdentifier?.identifier ?: JSONObject.NULL)
            put("app_set_id", appSetInfo?.identifier ?: JSONObject.NULL)
            put("signed_in", signedIn)
            put("attributes", JSONObject().apply {
                // Where JSONObject.wrap gives null for a value, JSON null is put in its place.
                attributes.forEach { (key, value) -> put(key, JSONObject.wrap(value) ?: JSONObject.NULL) }
            })
        }.toString()
    }

    /**
     * Makes a new formatter on each call because SimpleDateFormat is not thread safe. The result
     * is UTC with milliseconds and a literal Z.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
