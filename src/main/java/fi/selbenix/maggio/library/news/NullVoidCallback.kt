/*
 * A callback that does nothing and returns null wherever a ()->Void? is expected.
 */
package fi.selbenix.maggio.library.news

object NullVoidCallback : ()->Void? {
    override fun invoke(): Void? {
        return null
    }
}
