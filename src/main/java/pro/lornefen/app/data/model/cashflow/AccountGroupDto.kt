package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/** Группа счетов — название и список счетов. */
@Serializable
data class AccountGroupDto(
    val id: String,
    val name: String,
    val accounts: List<AccountWithSeries> = emptyList(),
)
