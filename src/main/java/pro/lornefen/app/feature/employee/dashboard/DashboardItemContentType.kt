package pro.lornefen.app.feature.employee.dashboard

// Dashboard items carry no content type.
internal class DashboardItemContentType(
    private val items: List<DashItem>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexing still throws on a bad position; every item gets content type null.
        items[p1]
        return null
    }
}
