package sanity.freeaudiobooks.activity

/**
 * Index -> value mapper for a lazy list: applies [mapper] to the item at
 * the given index of [items].
 */
@Suppress("FunctionName")
internal class IndexMapperB(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws before mapping.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
