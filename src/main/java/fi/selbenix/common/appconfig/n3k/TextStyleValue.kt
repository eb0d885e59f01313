/*
 * Immutable text style record, in which size and the nullable height and spacing fields are
 * expression tree nodes rather than plain numbers.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleValue(
    val alignment: TextAlignment,
    val color: ColorVariantsOrReference,
    val extraHeight: ExpressionTreeNode?,
    val family: String,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode,
    val style: FontStyle,
    val weight: Int,
)
