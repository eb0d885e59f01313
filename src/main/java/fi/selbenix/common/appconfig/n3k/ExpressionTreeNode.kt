/*
 * Turns layout expression text into an immutable tree by recursive descent. The parser walks one
 * position through the source, and each precedence level calls the next tighter one. Unary
 * operators, member access and calls bind tightest. toString prints binary and conditional nodes
 * in parentheses, so the printed form shows how the text was grouped. Syntax errors throw
 * ExpressionSyntaxException with the position and the source.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * An expression of the layout specification, parsed from its source text (see
 * [ExpressionParser]) or given as a JSON literal. The layout engine evaluates it against a
 * namespace of names.
 */
sealed class ExpressionTreeNode {
    /** A number (always a Double), string, boolean or null. */
    data class Literal(val value: Any?) : ExpressionTreeNode() {
        override fun toString(): String = if (value is String) "'$value'" else value.toString()
    }

    /** A name looked up in the namespace. */
    data class Name(val name: String) : ExpressionTreeNode() {
        override fun toString(): String = name
    }

    /** A member of a value: `target.name`. */
    data class Member(val target: ExpressionTreeNode, val name: String) : ExpressionTreeNode() {
        override fun toString(): String = "$target.$name"
    }

    /** A call of the function value that [function] evaluates to. */
    data class Call(val function: ExpressionTreeNode, val arguments: List<ExpressionTreeNode>) : ExpressionTreeNode() {
        override fun toString(): String = "$function(${arguments.joinToString(", ")})"
    }

    data class Unary(val operator: String, val operand: ExpressionTreeNode) : ExpressionTreeNode() {
        override fun toString(): String = "$operator$operand"
    }

    data class Binary(val operator: String, val left: ExpressionTreeNode, val right: ExpressionTreeNode) : ExpressionTreeNode() {
        override fun toString(): String = "($left $operator $right)"
    }

    data class Conditional(val condition: ExpressionTreeNode, val ifTrue: ExpressionTreeNode, val ifFalse: ExpressionTreeNode) : ExpressionTreeNode() {
        override fun toString(): String = "($condition ? $ifTrue : $ifFalse)"
    }

    companion object {
        fun parse(source: String): ExpressionTreeNode = ExpressionParser(source).parse()
    }
}

class ExpressionSyntaxException(message: String) : IllegalArgumentException(message)

/**
 * Parses the expression syntax of the layout files: numbers, 'strings' (or "strings"), true,
 * false, null, names, `a.b` members, `f(x, y)` calls, unary `-` and `!`, the binary operators
 * `* / % + - < <= > >= == != && || ??` and `c ? a : b`, with the usual precedence.
 */
class ExpressionParser(private val source: String) {
    private var pos = 0

    fun parse(): ExpressionTreeNode {
        val node = conditional()
        skipSpace()
        // Any trailing text other than whitespace is an error; for example, "a b" parses a and
        // then fails at b.
        if (pos < source.length) fail("Unexpected '${source[pos]}'")
        return node
    }

    private fun fail(message: String): Nothing = throw ExpressionSyntaxException("$message at $pos in \"$source\"")

    private fun skipSpace() {
        while (pos < source.length && source[pos].isWhitespace()) pos++
    }

    private fun peek(token: String): Boolean {
        skipSpace()
        return source.startsWith(token, pos)
    }

    private fun accept(token: String): Boolean {
        if (!peek(token)) return false
        pos += token.length
        return true
    }

    private fun expect(token: String) {
        if (!accept(token)) fail("Expected '$token'")
    }

    /**
     * The condition is a full binary expression, and each branch may itself be conditional, so a ?
     * b : c ? d : e groups as a ? b : (c ? d : e).
     */
    private fun conditional(): ExpressionTreeNode {
        val condition = binary(0)
        if (accept("?")) {
            val ifTrue = conditional()
            expect(":")
            val ifFalse = conditional()
            return ExpressionTreeNode.Conditional(condition, ifTrue, ifFalse)
        }
        return condition
    }

    // Lowest precedence first.
    private val levels = listOf(
        listOf("??"),
        listOf("||"),
        listOf("&&"),
        listOf("==", "!="),
        listOf("<=", ">=", "<", ">"),
        listOf("+", "-"),
        listOf("*", "/", "%"),
    )

    /**
     * Parses the operators of levels[level] left-associatively, taking operands from the next
     * tighter level; past the last level it drops to unary. For example, 1 - 2 - 3 builds ((1 - 2)
     * - 3), and 1 + 2 * 3 builds (1 + (2 * 3)).
     */
    private fun binary(level: Int): ExpressionTreeNode {
        if (level == levels.size) return unary()
        var left = binary(level + 1)
        while (true) {
            // Within a level, the first listed operator that matches wins, which is why <= and >=
            // come before < and >. Otherwise, in a <= b the "<" would be taken and "= b" left
            // over.
            skipSpace()
            // "??" is the null fallback; a single "?" is left for the conditional.
            val operator = levels[level].firstOrNull { source.startsWith(it, pos) } ?: return left
            pos += operator.length
            left = ExpressionTreeNode.Binary(operator, left, binary(level + 1))
        }
    }

    private fun unary(): ExpressionTreeNode {
        if (peek("!") && !peek("!=")) {
            accept("!")
            return ExpressionTreeNode.Unary("!", unary())
        }
        // Unary operators nest and bind tighter than any binary one: -a * b has -a as its left
        // operand, and !!x gives two Unary nodes.
        if (accept("-")) return ExpressionTreeNode.Unary("-", unary())
        return postfix(primary())
    }

    /**
     * Member access and calls chain left to right on the primary, so a.b(c).d builds
     * Member(Call(Member(a, b), [c]), d).
     */
    private fun postfix(start: ExpressionTreeNode): ExpressionTreeNode {
        var node = start
        while (true) {
            node = when {
                accept(".") -> ExpressionTreeNode.Member(node, identifier())
                accept("(") -> {
                    val arguments = mutableListOf<ExpressionTreeNode>()
                    // An immediate ')' gives an empty argument list. Otherwise the arguments are
                    // full expressions separated by commas, and a trailing comma fails because no
                    // operand follows it.
                    if (!accept(")")) {
                        do {
                            arguments.add(conditional())
                        } while (accept(","))
                        expect(")")
                    }
                    ExpressionTreeNode.Call(node, arguments)
                }
                else -> return node
            }
        }
    }

    /**
     * A name is made of letters, digits, '_' and '$' and may not start with a digit; an empty
     * match fails.
     */
    private fun identifier(): String {
        skipSpace()
        val start = pos
        while (pos < source.length && (source[pos].isLetterOrDigit() || source[pos] == '_' || source[pos] == '$')) pos++
        if (start == pos || source[start].isDigit()) fail("Expected a name")
        return source.substring(start, pos)
    }

    private fun primary(): ExpressionTreeNode {
        skipSpace()
        if (pos >= source.length) fail("Unexpected end")
        val c = source[pos]
        return when {
            c == '(' -> {
                pos++
                conditional().also { expect(")") }
            }
            c == '\'' || c == '"' -> ExpressionTreeNode.Literal(string(c))
            c.isDigit() -> {
                val start = pos
                while (pos < source.length && (source[pos].isDigit() || source[pos] == '.')) pos++
                ExpressionTreeNode.Literal(source.substring(start, pos).toDouble())
            }
            else -> when (val name = identifier()) {
                "true" -> ExpressionTreeNode.Literal(true)
                "false" -> ExpressionTreeNode.Literal(false)
                "null" -> ExpressionTreeNode.Literal(null)
                else -> ExpressionTreeNode.Name(name)
            }
        }
    }

    private fun string(quote: Char): String {
        pos++
        val builder = StringBuilder()
        while (pos < source.length && source[pos] != quote) {
            // A backslash makes the next character literal, whatever it is: 'it\'s' gives it's,
            // and \n gives the letter n, not a newline.
            if (source[pos] == '\\' && pos + 1 < source.length) pos++
            builder.append(source[pos++])
        }
        // The loop stops either at the closing quote or at the end of the source; only the end of
        // the source is an error.
        if (pos >= source.length) fail("Unterminated string")
        pos++
        return builder.toString()
    }
}
