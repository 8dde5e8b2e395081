package pro.lornefen.app.feature.employee.dashboard

/**
 * Passes both index and item to the key function; the index must be within items.
 */
internal class DashboardItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<DashItem>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
