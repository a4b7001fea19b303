/*
 * A callback that maps any item, including null, to null.
 */
package app.cyrotix.capture

object ItemsDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
