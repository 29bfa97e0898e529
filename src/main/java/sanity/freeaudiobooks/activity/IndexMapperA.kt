package sanity.freeaudiobooks.activity

/**
 * Index -> value mapper for a lazy list: applies [mapper] to the item at
 * the given index of [items].
 */
@Suppress("FunctionName")
internal class IndexMapperA(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before mapper runs.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
