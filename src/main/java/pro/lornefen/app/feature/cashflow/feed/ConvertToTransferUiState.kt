/*
 * Holds the state for turning one transaction into a transfer: the loaded accounts, the chosen
 * counterpart and a typed target amount, from which the getters work out the own account, the
 * candidates and whether submit is allowed.
 */
package pro.lornefen.app.feature.cashflow.feed

import java.math.BigDecimal
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.employee.cashflow.parseAmountInput

data class ConvertToTransferUiState(
    val tx: Transaction,
    val accounts: List<FinancialAccount> = emptyList(),
    val isLoading: Boolean = false,
    val loadError: String? = null,
    val counterpartAccountId: String? = null,
    val targetAmountInput: String = "",
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
) {
    private val ownAccountId: String? get() = tx.resolvedAccountId
    /**
     * Falls back to the transaction's own account when the loaded list lacks it, such as before
     * loading.
     */
    val ownAccount: FinancialAccount? get() = accounts.find { it.id == ownAccountId } ?: tx.account
    val counterpartAccount: FinancialAccount? get() = accounts.find { it.id == counterpartAccountId }
    val candidateAccounts: List<FinancialAccount> get() = accounts.filter { it.id != ownAccountId }
    /**
     * False without a counterpart; otherwise compares with the own account's currency, or the
     * transaction's when that is unknown.
     */
    val isCrossCurrency: Boolean
        get() = counterpartAccount != null &&
            counterpartAccount!!.currencyCode != (ownAccount?.currencyCode ?: tx.currencyCode)
    val targetAmount: BigDecimal? get() = parseAmountInput(targetAmountInput)
    val targetAmountLabel: String
        get() = (if (tx.type == TransactionType.EXPENSE) "Зачислится" else "Спишется") +
            ", ${counterpartAccount?.currencyCode.orEmpty()}"
    /**
     * A target amount is needed only across currencies, and a missing or zero amount counts as not
     * positive and blocks submit.
     */
    val canSubmit: Boolean
        get() = !isSubmitting && !done && counterpartAccount != null &&
            (!isCrossCurrency || (targetAmount?.signum() ?: 0) > 0)
}
