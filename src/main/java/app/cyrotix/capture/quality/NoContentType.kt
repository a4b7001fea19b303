/*
 * Content-type function that returns null for every item, whatever it is.
 */
package app.cyrotix.capture.quality

private object NoContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
