/*
 * Runs checks that throw an AssertionError when hardAssertionsEnabled is set. Otherwise a failed
 * check logs an error and the current stack trace at warning level, then returns. Every Boolean
 * form goes through check or failure and returns whether the check held. Each inline form calls
 * its Boolean twin and runs onFailure only when that returned false, so a return in the block
 * leaves the caller.
 */
package fi.selbenix.common

/**
 * Assertions that either throw (when [hardAssertionsEnabled], as in debug builds) or log the
 * failure with a stack trace and let the caller recover: the Boolean forms return the condition,
 * and the forms with a trailing block run it on failure (typically `{ return }`).
 */
object RAssert {
    /**
     * When true, failures throw, so no onFailure block runs and the Boolean forms never return
     * false.
     */
    @JvmStatic
    var hardAssertionsEnabled: Boolean = false

    @JvmStatic
    fun assert(condition: Boolean): Boolean {
        if (!condition) {
            failure("Assertion failure!")
        }
        return condition
    }

    @JvmStatic
    fun assertTrue(message: String, condition: Boolean): Boolean = check(message, condition)

    @JvmStatic
    fun assertFalse(message: String, condition: Boolean): Boolean = check(message, !condition)

    @JvmStatic
    fun assertNull(message: String, value: Any?): Boolean = check(message, value == null)

    @JvmStatic
    fun assertNotNull(message: String, value: Any?): Boolean = check(message, value != null)

    /**
     * Compares with ==, which calls equals, so two nulls count as equal.
     */
    @JvmStatic
    fun equals(message: String, expected: Any?, actual: Any?): Boolean = check(message, expected == actual)

    inline fun assertTrue(message: String, condition: Boolean, onFailure: () -> Unit) {
        if (!assertTrue(message, condition)) onFailure()
    }

    inline fun assertFalse(message: String, condition: Boolean, onFailure: () -> Unit) {
        if (!assertFalse(message, condition)) onFailure()
    }

    inline fun assertNull(message: String, value: Any?, onFailure: () -> Unit) {
        if (!assertNull(message, value)) onFailure()
    }

    inline fun assertNotNull(message: String, value: Any?, onFailure: () -> Unit) {
        if (!assertNotNull(message, value)) onFailure()
    }

    inline fun equals(message: String, expected: Any?, actual: Any?, onFailure: () -> Unit) {
        if (!equals(message, expected, actual)) onFailure()
    }

    @JvmStatic
    fun fail(message: String) {
        failure(message)
    }

    /**
     * Being inline, this form allocates no lambda, and the message is built on every call.
     */
    inline fun fail(message: () -> String) {
        fail(message())
    }

    private fun check(message: String, condition: Boolean): Boolean {
        if (!condition) {
            failure(message)
        }
        return condition
    }

    private fun failure(message: String) {
        if (hardAssertionsEnabled) {
            // The throw comes before the logging, so hard failures are not logged here.
            throw AssertionError(message)
        }
        Log.error { "Assertion failure: $message" }
        DebugUtils.printStackTrace(Log.Level.WARN)
    }
}
