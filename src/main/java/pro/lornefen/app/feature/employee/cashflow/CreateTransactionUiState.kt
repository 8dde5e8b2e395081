/*
 * Holds the state of the form that creates or edits a transaction, with derived properties
 * recomputed on every read. Amounts stay as raw input strings and are parsed on demand, and
 * accounts are looked up by id in the loaded accounts list. As a result, a selected id that is
 * missing from that list reads as no account.
 */
package pro.lornefen.app.feature.employee.cashflow

import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.reference.CategoryType
import pro.lornefen.app.feature.cashflow.components.CategoryMenuRow
import pro.lornefen.app.feature.cashflow.components.CategorySelection
import pro.lornefen.app.feature.cashflow.components.ProjectMenuRow
import pro.lornefen.app.feature.cashflow.components.ProjectSelection
import pro.lornefen.app.feature.cashflow.components.buildCategoryMenu
import pro.lornefen.app.feature.cashflow.components.buildProjectMenu

data class CreateTransactionUiState(
    val existing: Transaction? = null,
    val entryKind: EntryKind = EntryKind.EXPENSE,
    val amountInput: String = "",
    val toAmountInput: String = "",
    val date: LocalDate,
    val comment: String = "",
    val accounts: List<FinancialAccount> = emptyList(),
    val categoryGroups: List<CategoryGroupDto> = emptyList(),
    val counterparties: List<Counterparty> = emptyList(),
    val canViewCounterparties: Boolean = false,
    val directionsTree: DirectionsTreeResponse = DirectionsTreeResponse(),
    val selectedAccountId: String? = null,
    val selectedToAccountId: String? = null,
    val categorySelection: CategorySelection = CategorySelection.None,
    val counterpartyId: String? = null,
    val projectSelection: ProjectSelection = ProjectSelection.None,
    val stagedFiles: List<StagedFile> = emptyList(),
    val fileError: String? = null,
    val isLoadingRefs: Boolean = false,
    val refsError: String? = null,
    val isSubmitting: Boolean = false,
    val uploadingFiles: Boolean = false,
    val submitError: String? = null,
    val uploadWarning: String? = null,
    val done: Boolean = false,
    val updated: Transaction? = null,
) {
    val isEditing: Boolean get() = existing != null

    /**
     * When editing an existing transaction, only expense and income are offered, so a transfer
     * cannot be chosen; otherwise every EntryKind entry is offered.
     */
    val availableKinds: List<EntryKind>
        get() = if (isEditing) listOf(EntryKind.EXPENSE, EntryKind.INCOME) else EntryKind.entries

    val projectMenu: List<ProjectMenuRow>
        get() = buildProjectMenu(directionsTree)

    /**
     * Only the income kind picks income categories; every other kind, including transfer, builds
     * the menu from expense categories.
     */
    val categoryMenu: List<CategoryMenuRow>
        get() = buildCategoryMenu(
            categoryGroups,
            if (entryKind == EntryKind.INCOME) CategoryType.INCOME else CategoryType.EXPENSE,
        )

    val selectedAccount: FinancialAccount?
        get() = accounts.firstOrNull { it.id == selectedAccountId }

    val selectedToAccount: FinancialAccount?
        get() = accounts.firstOrNull { it.id == selectedToAccountId }

    val amount: BigDecimal? get() = parseAmountInput(amountInput)

    val toAmount: BigDecimal? get() = parseAmountInput(toAmountInput)

    /**
     * Falls back to "RUB" when no source account is selected or its id matches nothing in
     * accounts.
     */
    val currencyCode: String get() = selectedAccount?.currencyCode ?: "RUB"

    /**
     * True only for transfers where both accounts resolve and their currency codes differ.
     */
    val isCrossCurrency: Boolean
        get() = entryKind == EntryKind.TRANSFER &&
            selectedAccount != null && selectedToAccount != null &&
            selectedAccount?.currencyCode != selectedToAccount?.currencyCode

    // Source amount per one unit of the destination amount, only for cross-currency transfers.
    val derivedRate: BigDecimal?
        get() {
            val from = amount ?: return null
            val to = toAmount ?: return null
            // Both amounts must be positive, so a zero destination never reaches the division.
            return if (isCrossCurrency && to.signum() > 0 && from.signum() > 0) {
                // MathContext(6) rounds the quotient to six significant digits, so 9000 / 100
                // gives 90 and 1 / 3 gives 0.333333 instead of throwing on a non-terminating
                // decimal.
                from.divide(to, MathContext(6))
            } else {
                null
            }
        }

    val canSubmit: Boolean
        get() = when (entryKind) {
            // A null or unparsable amount counts as 0 and fails the check, and a destination
            // amount is required only when the currencies differ.
            EntryKind.TRANSFER -> selectedAccount != null && selectedToAccount != null &&
                selectedAccountId != selectedToAccountId &&
                (amount?.signum() ?: 0) > 0 &&
                (!isCrossCurrency || (toAmount?.signum() ?: 0) > 0)
            else -> selectedAccount != null && (amount?.signum() ?: 0) > 0
        }
}
