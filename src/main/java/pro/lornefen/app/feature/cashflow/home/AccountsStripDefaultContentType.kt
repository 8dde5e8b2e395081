package pro.lornefen.app.feature.cashflow.home

/** Default content type of an accounts strip item: none. */
object AccountsStripDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
