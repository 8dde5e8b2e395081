package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

/** Ответ со списком групп счетов и счетами вне групп. */
@Serializable
data class AccountGroupsResponse(
    val groups: List<AccountGroupDto> = emptyList(),
    val ungroupedAccounts: List<AccountWithSeries> = emptyList(),
) {
    /** Плоский список всех счетов: сначала из групп, затем вне групп. */
    val allAccounts: List<AccountWithSeries> get() = groups.flatMap { it.accounts } + ungroupedAccounts

    /**
     * True when no account exists anywhere, even if groups without accounts are present.
     */
    val isEmpty: Boolean get() = allAccounts.isEmpty()
}
