package pro.lornefen.app.feature.cashflow.feed

/** Действие над транзакцией. */
enum class TransactionAction {
    EDIT,
    /**
     * Needs two permissions, unlike EDIT and DELETE, which need one each.
     */
    CONVERT_TO_TRANSFER,
    DELETE,
}
