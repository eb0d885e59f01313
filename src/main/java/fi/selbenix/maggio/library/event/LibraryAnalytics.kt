/*
 * Keeps one shared state behind a single lock: the app loggers, the loggers of each open activity,
 * the decorators, the queue of early events, the signed-in flag and the external attributes. Each
 * method changes or copies that state under the lock, then calls the loggers outside it. The flag
 * and attributes are stored so that loggers added later get them. After reset, configure must run
 * again, and writes made before that are queued again.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import java.util.UUID
import org.json.JSONObject

/**
 * Adds app-wide attributes to an event before it is written (e.g. the session and screen ids).
 */
interface AnalyticsEventDecorator {
    /**
     * Changes the event in place; send runs the decorators in list order (session, then screen)
     * before any logger sees the event.
     */
    fun decorate(event: Event)
}

/**
 * The app's analytics: every event written goes, decorated, to the app's loggers (set once by
 * configure) and to the loggers each open activity adds. Events written before configure are kept
 * (up to [MAX_PENDING_EVENTS]) and written then.
 */
object LibraryAnalytics {
    /**
     * With 100 events queued, each further write before configure is warned about and lost; the
     * queued ones keep their order.
     */
    private const val MAX_PENDING_EVENTS = 100

    private val lock = Any()
    private var eventLoggers: List<LibraryEventLogger>? = null
    /**
     * Insertion order puts each activity's loggers after the app loggers, in the order they were
     * registered; registering the same id again replaces its list.
     */
    private val activityLoggers = LinkedHashMap<UUID, List<LibraryEventLogger>>()
    private var decorators: List<AnalyticsEventDecorator> = emptyList()
    private var sessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private val pendingEvents = ArrayList<Event>()
    /**
     * Holds only non-null values, because addExternalAttributes filters out nulls.
     */
    private val externalAttributes = LinkedHashMap<String, Any>()
    private var signedIn = false

    fun configure(
        eventLoggers: Collection<LibraryEventLogger>,
        sessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: AnalyticsEventDecorator,
    ) {
        // The queue is copied and cleared under the lock, then sent outside it, so loggers and
        // decorators never run while the lock is held.
        val pending = synchronized(lock) {
            this.eventLoggers = eventLoggers.toList()
            this.sessionIdCoordinator = sessionIdCoordinator
            this.decorators = listOf(sessionIdCoordinator, screenIdCoordinator)
            ArrayList(pendingEvents).also { pendingEvents.clear() }
        }
        // New app loggers get the sign-in state and attributes before the queued events are sent
        // to them.
        eventLoggers.forEach {
            it.setSignedIn(signedIn)
            if (externalAttributes.isNotEmpty()) it.addExternalAttributes(HashMap(externalAttributes))
        }
        pending.forEach { send(it) }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // The snapshot is taken in the same locked step as the registration, so the new loggers
        // start from the state current at that moment.
        val (isSignedIn, attributes) = synchronized(lock) {
            activityLoggers[activityId] = loggers
            signedIn to HashMap(externalAttributes)
        }
        loggers.forEach {
            it.setSignedIn(isSignedIn)
            if (attributes.isNotEmpty()) it.addExternalAttributes(HashMap(attributes))
        }
    }

    fun removeActivityLoggers(activityId: UUID) {
        synchronized(lock) { activityLoggers.remove(activityId) }
    }

    fun setSignedIn(signedIn: Boolean) {
        synchronized(lock) { this.signedIn = signedIn }
        allLoggers().forEach { it.setSignedIn(signedIn) }
    }

    /** Adds the attributes to every event; a null value removes the attribute. */
    fun addExternalAttributes(attributes: Map<String, Any?>) {
        val values = HashMap<String, Any>()
        attributes.forEach { (key, value) -> if (value != null) values[key] = value }
        // Example: {"a" to 1, "b" to null} first removes "b" from every logger, then adds "a"; if
        // every value is null, only removals happen.
        attributes.forEach { (key, value) -> if (value == null) removeExternalAttribute(key) }
        if (values.isEmpty()) return
        synchronized(lock) { externalAttributes.putAll(values) }
        allLoggers().forEach { it.addExternalAttributes(HashMap(values)) }
    }

    fun removeExternalAttribute(attribute: String) {
        synchronized(lock) { externalAttributes.remove(attribute) }
        allLoggers().forEach { it.removeExternalAttribute(attribute) }
    }

    /**
     * Not stored, so loggers added later never get these.
     */
    fun setGlobalAttributes(attributes: JSONObject) = allLoggers().forEach { it.setGlobalAttributes(attributes) }

    fun onCreate(context: Context) = allLoggers().forEach { it.onCreate(context) }

    fun write(event: Event) {
        synchronized(lock) {
            // A null list means configure has not run, or reset has run since.
            if (eventLoggers == null) {
                if (pendingEvents.size < MAX_PENDING_EVENTS) pendingEvents.add(event)
                else Log.warn("Analytics not configured, event dropped: ${event.name}")
                return
            }
        }
        send(event)
    }

    fun startSession() {
        // The new session id is set before the loggers are told, so later events carry it; before
        // configure, only the loggers are told.
        synchronized(lock) { sessionIdCoordinator }?.startNewSession()
        allLoggers().forEach { it.startSession() }
    }

    fun resumeSession() = allLoggers().forEach { it.resumeSession() }

    fun endSession() = allLoggers().forEach { it.endSession() }

    /** Forgets the loggers and everything set on them (the app instance is being torn down). */
    fun reset() {
        // The loggers are not told anything; they are only dropped.
        synchronized(lock) {
            eventLoggers = null
            activityLoggers.clear()
            decorators = emptyList()
            sessionIdCoordinator = null
            pendingEvents.clear()
            externalAttributes.clear()
            signedIn = false
        }
    }

    private fun send(event: Event) {
        // An exception from a decorator reaches the caller of write; only logger exceptions are
        // caught below.
        synchronized(lock) { decorators }.forEach { it.decorate(event) }
        allLoggers().forEach {
            try {
                // A failing logger is logged, and the remaining loggers still get the event.
                it.onEvent(event)
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    /**
     * Returns a new list, so callers can walk it without the lock while activities add or remove
     * loggers.
     */
    private fun allLoggers(): List<LibraryEventLogger> = synchronized(lock) {
        eventLoggers.orEmpty() + activityLoggers.values.flatten()
    }
}
