package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.Binding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.reflect.KClass

/** Names an expression can read. */
interface EvaluationNamespace {
    /** The value of the name, or null when there is none. */
    fun value(name: String): Any?
}

object EmptyNamespace : EvaluationNamespace {
    override fun value(name: String): Any? = null
}

class MapNamespace(private val values: Map<String, Any?>) : EvaluationNamespace {
    override fun value(name: String): Any? = values[name]
}

/**
 * Local names over a parent namespace. Locals win; names set later (built items by id, a join
 * value) are locals too.
 */
class SplitNamespace(private val parent: EvaluationNamespace, locals: Map<String, Any?>) : EvaluationNamespace {
    private val locals: MutableMap<String, Any?> = LinkedHashMap(locals)

    override fun value(name: String): Any? = if (locals.containsKey(name)) locals[name] else parent.value(name)

    operator fun get(name: String): Any? = value(name)

    operator fun set(name: String, value: Any?) {
        locals[name] = value
    }

    /** The names set on this namespace itself, not those of its parent. */
    val allLocalValues: Map<String, Any?> get() = LinkedHashMap(locals)
}

/**
 * Changes the "self" names of the namespace: a copy of the visible "self" map is changed and set
 * as a local name, so parents keep theirs.
 */
fun modifySelf(namespace: SplitNamespace, block: (MutableMap<String, Any?>) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val self = ((namespace.value("self") as? Map<String, Any?>) ?: emptyMap()).toMutableMap()
    block(self)
    namespace["self"] = self
}

/** A function value of the namespace, called by `name(arguments)` in an expression. */
fun interface EvaluationFunction {
    fun call(arguments: List<Any?>, context: EvaluationContext): Any?
}

/** What an evaluation sees: the names and the engine's services. */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val scaler: ValueScaler
    val namespace: EvaluationNamespace
    val typefaceMetrics: TypefaceMetrics
}

data class DefaultContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override val namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext

/** A context whose namespace can be swapped, for pooling. */
class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext

private fun EvaluationContext.withNamespace(namespace: EvaluationNamespace): EvaluationContext =
    DefaultContext(assetAccess, dateFormatters, fonts, scaler, namespace, typefaceMetrics)

class EvaluationException(message: String) : RuntimeException(message)

fun badType(node: ExpressionTreeNode, expected: KClass<*>, actual: KClass<*>): EvaluationException =
    EvaluationException("Expression $node gave a ${actual.simpleName}, expected ${expected.simpleName}")

/** Numbers as Double; other values give null. */
fun asDouble(value: Any?): Double? = (value as? Number)?.toDouble()

/** Like asDouble, but a non-number (or a string that is no number) throws. */
fun forceAsDouble(value: Any): Double = asDouble(value)
    ?: (value as? String)?.toDoubleOrNull()
    ?: throw EvaluationException("Not a number: $value")

/** A date with no time of day: midnight UTC, as dates without a time are read. */
fun isDateOnly(date: Date): Boolean {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.time = date
    return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 &&
        calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0
}

private fun truthy(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> value.isNotEmpty()
    is Collection<*> -> value.isNotEmpty()
    else -> true
}

private fun valuesEqual(left: Any?, right: Any?): Boolean {
    val l = asDouble(left)
    val r = asDouble(right)
    return if (l != null && r != null) l == r else left == right
}

fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? = when (node) {
    is ExpressionTreeNode.Literal -> node.value
    is ExpressionTreeNode.Name -> context.namespace.value(node.name)
    is ExpressionTreeNode.Member -> member(evaluate(node.target, context), node.name)
    is ExpressionTreeNode.Call -> call(node, context)
    is ExpressionTreeNode.Unary -> when (node.operator) {
        "!" -> !truthy(evaluate(node.operand, context))
        else -> -forceAsDouble(requireEvaluate(node.operand, context))
    }
    is ExpressionTreeNode.Conditional ->
        if (truthy(evaluate(node.condition, context))) evaluate(node.ifTrue, context) else evaluate(node.ifFalse, context)
    is ExpressionTreeNode.Binary -> binary(node, context)
}

/** Like evaluate, but a null result throws. */
fun requireEvaluate(node: ExpressionTreeNode, context: EvaluationContext): Any =
    evaluate(node, context) ?: throw EvaluationException("Expression $node gave null")

/**
 * No condition includes the node. A condition that fails to evaluate, or gives no boolean,
 * leaves it out with a warning.
 */
fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean {
    node ?: return true
    return try {
        when (val value = evaluate(node, context)) {
            is Boolean -> value
            null -> false
            else -> {
                log.warn("includeIf gave no boolean", params = mapOf("expression" to node, "value" to value))
                false
            }
        }
    } catch (e: Exception) {
        log.warn("Error evaluating includeIf", e, params = mapOf("expression" to node))
        false
    }
}

/** The tap target expressions of a node. */
fun collectTargets(node: Any): List<ExpressionTreeNode> = when (node) {
    is StylingContentNode -> node.tapTargets
    is TextNode -> node.tapTargets
    is ImageNode -> node.tapTargets
    is RectangleNode -> node.tapTargets
    else -> emptyList()
}

private fun binary(node: ExpressionTreeNode.Binary, context: EvaluationContext): Any? {
    when (node.operator) {
        "&&" -> return truthy(evaluate(node.left, context)) && truthy(evaluate(node.right, context))
        "||" -> return truthy(evaluate(node.left, context)) || truthy(evaluate(node.right, context))
        "??" -> return evaluate(node.left, context) ?: evaluate(node.right, context)
    }
    val left = evaluate(node.left, context)
    val right = evaluate(node.right, context)
    when (node.operator) {
        "==" -> return valuesEqual(left, right)
        "!=" -> return !valuesEqual(left, right)
        "+" -> if (left is CharSequence || right is CharSequence) return "${left ?: ""}${right ?: ""}"
    }
    val l = forceAsDouble(left ?: throw EvaluationException("Null left operand in $node"))
    val r = forceAsDouble(right ?: throw EvaluationException("Null right operand in $node"))
    return when (node.operator) {
        "+" -> l + r
        "-" -> l - r
        "*" -> l * r
        "/" -> l / r
        "%" -> l % r
        "<" -> l < r
        "<=" -> l <= r
        ">" -> l > r
        ">=" -> l >= r
        else -> throw EvaluationException("Unknown operator ${node.operator}")
    }
}

private fun call(node: ExpressionTreeNode.Call, context: EvaluationContext): Any? {
    val arguments = node.arguments.map { evaluate(it, context) }
    val callee = node.function
    if (callee is ExpressionTreeNode.Member) {
        // A method of an object: a function value under that name, else a public method.
        val target = evaluate(callee.target, context) ?: throw EvaluationException("Call of ${callee.name} on null in $node")
        val memberValue = memberOrNull(target, callee.name)
        if (memberValue is EvaluationFunction) return memberValue.call(arguments, context)
        return invokeMethod(target, callee.name, arguments)
    }
    return when (val function = evaluate(callee, context)) {
        is EvaluationFunction -> function.call(arguments, context)
        else -> throw EvaluationException("$callee is not a function")
    }
}

private fun member(target: Any?, name: String): Any? {
    target ?: throw EvaluationException("Member $name of null")
    return memberOrNull(target, name)
}

/** A member of a value as `value.name` reads it: names of a namespace or map, or properties. */
fun memberValue(target: Any, name: String): Any? = memberOrNull(target, name)

private fun memberOrNull(target: Any, name: String): Any? = when (target) {
    is EvaluationNamespace -> target.value(name)
    is Map<*, *> -> target[name]
    is List<*> -> when (name) {
        "count", "size" -> target.size
        "first" -> target.firstOrNull()
        "last" -> target.lastOrNull()
        "isEmpty" -> target.isEmpty()
        else -> name.toIntOrNull()?.let { target.getOrNull(it) }
    }
    is CharSequence -> when (name) {
        "length", "count" -> target.length
        "isEmpty" -> target.isEmpty()
        else -> null
    }
    else -> property(target, name)
}

private fun publicMethods(target: Any): List<Method> = target.javaClass.methods.filter { Modifier.isPublic(it.modifiers) }

/** A Kotlin or Java property by its getter (getX, isX or x()), else a public field. */
private fun property(target: Any, name: String): Any? {
    val capitalized = name.replaceFirstChar { it.uppercase() }
    val getter = publicMethods(target).firstOrNull {
        it.parameterCount == 0 && (it.name == "get$capitalized" || it.name == "is$capitalized" || it.name == name)
    }
    if (getter != null) {
        getter.isAccessible = true
        return getter.invoke(target)
    }
    return target.javaClass.fields.firstOrNull { it.name == name }?.get(target)
}

private fun invokeMethod(target: Any, name: String, arguments: List<Any?>): Any? {
    val method = publicMethods(target).firstOrNull { it.name == name && it.parameterCount == arguments.size }
        ?: throw EvaluationException("No method $name/${arguments.size} on ${target.javaClass.simpleName}")
    method.isAccessible = true
    return method.invoke(target, *arguments.toTypedArray())
}

/**
 * Names layered over a namespace: the node's bindings, or a for-each element's names.
 */
class Bindings private constructor(private val names: Map<String, Any?>) {
    fun <T> run(namespace: SplitNamespace, block: (SplitNamespace) -> T): T =
        if (names.isEmpty()) block(namespace) else block(SplitNamespace(namespace, names))

    companion object {
        fun makeWithNames(names: Map<String, Any?>, context: EvaluationContext): Bindings = Bindings(names)

        /**
         * Evaluates the bindings in order, each seeing the ones before it. A binding that fails
         * is logged and left out.
         */
        fun tryWithSpecBindings(bindings: List<Binding>, log: StylingLog, context: EvaluationContext): Bindings {
            val names = LinkedHashMap<String, Any?>()
            for (binding in bindings) {
                val bindingContext = if (names.isEmpty()) context else context.withNamespace(SplitNamespace(context.namespace, names))
                try {
                    names[binding.name] = evaluate(binding.value, bindingContext)
                } catch (e: Exception) {
                    log.warn("Error evaluating binding", e, params = mapOf("name" to binding.name, "expression" to binding.value))
                }
            }
            return Bindings(names)
        }
    }
}
