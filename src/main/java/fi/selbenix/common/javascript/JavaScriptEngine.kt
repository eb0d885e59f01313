package fi.selbenix.common.javascript

import java.io.Closeable
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * A JavaScript engine whose global scope lives until close(): scripts evaluated one after another
 * see what the earlier ones defined. Runs on Rhino in interpreted mode (pure Java, as Android needs).
 * Not thread-safe: use one engine from one thread at a time.
 */
class JavaScriptEngine : Closeable {
    private var scope: ScriptableObject? = withContext { it.initStandardObjects() }

    /**
     * The script's completion value as a plain value: a String, Double, Boolean, or null (also for
     * undefined). Throws on a syntax or run-time error, and once closed.
     */
    fun evaluate(script: String): Any? {
        val scope = checkNotNull(scope) { "JavaScriptEngine is closed" }
        return withContext { context ->
            when (val result = context.evaluateString(scope, script, "script", 1, null)) {
                null, is Undefined -> null
                is CharSequence -> result.toString()
                is Number -> result.toDouble()
                is Boolean -> result
                else -> Context.toString(result)
            }
        }
    }

    override fun close() {
        scope = null
    }

    private fun <T> withContext(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            // Android can't load classes generated at run time: interpret only.
            context.optimizationLevel = -1
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
