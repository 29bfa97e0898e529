package sanity.freeaudiobooks.activity

/**
 * Lazy-list content type callback that returns null for every item.
 */
@Suppress("FunctionName")
internal object NullCallback : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
