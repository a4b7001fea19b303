/*
 * Maps a list index to the key computed for that item.
 */
package app.cyrotix.capture.quality

private class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
