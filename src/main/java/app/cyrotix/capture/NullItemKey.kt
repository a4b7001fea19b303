package app.cyrotix.capture

/** Retorna sempre null per a qualsevol element. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every element gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
