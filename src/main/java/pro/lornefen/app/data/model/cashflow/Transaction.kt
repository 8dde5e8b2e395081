/*
 * Holds one serializable cash-flow record that can carry nested objects (account, category,
 * counterparty) alongside their flat id fields, with derived properties for transfer status and
 * the effective account id.
 */
package pro.lornefen.app.data.model.cashflow

import java.math.BigDecimal
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import pro.lornefen.app.data.model.reference.Category
import pro.lornefen.app.data.model.reference.Subcategory

@Serializable
data class Transaction(
    val id: String,
    val type: TransactionType,
    val date: String,
    @Contextual val amount: BigDecimal = BigDecimal.ZERO,
    val currencyCode: String = "RUB",
    val account: FinancialAccount? = null,
    val category: Category? = null,
    val subcategory: Subcategory? = null,
    val counterparty: Counterparty? = null,
    val comment: String? = null,
    val isPlanned: Boolean = false,
    val isCommitment: Boolean = false,
    val isCorrection: Boolean = false,
    val createdAt: String? = null,
    val transferId: String? = null,
    val transfer: TransferInfo? = null,
    val attachmentCount: Int? = null,
    val directionId: String? = null,
    val projectId: String? = null,
    val subprojectId: String? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val counterpartyId: String? = null
) {
    /**
     * Only transferId decides this, so a record with a transfer object but a null transferId is
     * not treated as a transfer.
     */
    val isTransfer: Boolean get() = transferId != null
    /**
     * The flat accountId wins over the nested account's id: accountId "a1" with account id "b2"
     * gives "a1", and the result is null when both are absent.
     */
    val resolvedAccountId: String? get() = accountId ?: account?.id
}
