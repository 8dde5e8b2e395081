package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable
import pro.lornefen.app.data.model.common.Pagination
import pro.lornefen.app.serialization.TolerantTransactionListSerializer

/** Страница ленты: items + pagination. */
@Serializable
data class TransactionsPage(
    @Serializable(with = TolerantTransactionListSerializer::class)
    val items: List<Transaction> = emptyList(),
    val pagination: Pagination,
)
