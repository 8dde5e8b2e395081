/*
 * An in-memory CashflowService whose reference reads (accounts, account groups, categories,
 * counterparties, directions) return fixed MockData values, while transactions live in one mutable
 * list owned by the instance. createTransaction, updateTransaction, deleteTransaction,
 * listTransactions and convertToTransfer all read and write that same list, so changes made by one
 * call show up in later listings. updateTransaction turns each Field patch into a value and looks
 * up nested objects again only for links whose id changed. convertToTransfer checks every
 * requested id before it writes anything. Every overridden method waits 100–300 ms with delay
 * before it answers.
 */
package pro.lornefen.app.data.service.mock

import java.util.UUID
import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.ConvertToTransferRequest
import pro.lornefen.app.data.model.cashflow.ConvertToTransferResult
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.Field
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionPatch
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.model.cashflow.TransactionsPage
import pro.lornefen.app.data.model.cashflow.TransferAccountRef
import pro.lornefen.app.data.model.cashflow.TransferCreated
import pro.lornefen.app.data.model.cashflow.TransferInfo
import pro.lornefen.app.data.model.cashflow.flattenCategories
import pro.lornefen.app.data.model.common.Pagination
import pro.lornefen.app.data.model.reference.Category
import pro.lornefen.app.data.model.reference.Subcategory
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.data.service.real.RealCashflowService

/**
 * Мок на реальных моделях [Transaction]/[FinancialAccount].
 *
 * Хранение — in-memory MutableList. Листинг фильтрует по type, accountId, categoryId,
 * counterpartyId, subprojectId, dateFrom и dateTo из [TransactionFilter.toQueryMap].
 * Пагинация режет стандартно page/limit.
 */
class MockCashflowService : CashflowService {

    /**
     * toMutableList builds a new list, so adding, replacing or removing entries here leaves
     * MockData.cashflowTransactions unchanged; the state lasts as long as this instance.
     */
    private val transactions = MockData.cashflowTransactions.toMutableList()

    override suspend fun fetchAccounts(): List<FinancialAccount> {
        delay(100L)
        return MockData.cashflowAccounts
    }

    override suspend fun fetchAccountGroups(): AccountGroupsResponse {
        delay(150L)
        return MockData.cashflowAccountGroups
    }

    override suspend fun fetchCategoryGroups(selectableOnly: Boolean): List<CategoryGroupDto> {
        delay(100L)
        val groups = MockData.cashflowCategoryGroups
        // With selectableOnly false, the MockData list is returned as it is, with no filtering.
        if (!selectableOnly) return groups
        // selectableOnly drops inactive categories and subcategories, and groups left empty.
        return groups.mapNotNull { group ->
            val active = group.categories
                .filter { it.isActive != false }
                .map { c -> c.copy(subcategories = c.subcategories?.filter { it.isActive != false }) }
            // The check isActive != false keeps categories whose flag is null. A group whose
            // categories are all inactive returns null here, so mapNotNull drops it.
            if (active.isEmpty()) null else group.copy(categories = active)
        }
    }

    override suspend fun fetchCounterparties(): List<Counterparty> {
        delay(100L)
        return MockData.cashflowCounterparties
    }

    override suspend fun fetchDirectionsTree(): DirectionsTreeResponse {
        delay(100L)
        return MockData.cashflowDirectionsTree
    }

    override suspend fun createTransaction(body: CreateTransactionRequest): Transaction {
        delay(300L)
        val tx = Transaction(
            id = "tx-${UUID.randomUUID()}",
            type = body.type,
            date = body.date,
            amount = body.amount,
            currencyCode = body.currencyCode,
            comment = body.comment,
            directionId = body.directionId,
            projectId = body.projectId,
            subprojectId = body.subprojectId,
            accountId = body.accountId,
            categoryId = body.categoryId,
            subcategoryId = body.subcategoryId,
            counterpartyId = body.counterpartyId,
        )
        // Inserting at index 0 puts the newest transaction first, and listTransactions keeps the
        // list order, so it appears on page 1.
        transactions.add(0, tx)
        return tx
    }

    override suspend fun updateTransaction(id: String, patch: TransactionPatch): Transaction {
        delay(300L)
        val idx = transactions.indexOfFirst { it.id == id }
        // Unknown ids fail with NotFound before any field is read.
        if (idx < 0) throw ApiError.NotFound
        val current = transactions[idx]
        // Transfer legs can't be edited through this call.
        if (current.transferId != null) {
            throw ApiError.ServerError(
                "Невозможно редактировать транзакцию перевода напрямую",
                "HTTP_400",
            )
        }
        // Resolve each Field to the effective value. Keep leaves the field as-is; Clear
        // drops the link; Set takes the new id.
        val nextAccountId = patch.accountId ?: current.accountId
        val nextCategoryId = applyPatchField(patch.categoryId, current.categoryId)
        val nextSubcategoryId = applyPatchField(patch.subcategoryId, current.subcategoryId)
        // Without a category there is no subcategory either.
        val finalSubcategoryId = when {
            // Example: the patch has categoryId = Clear and subcategoryId = Keep with current
            // "s1"; nextCategoryId is null, so the subcategory is dropped too.
            nextCategoryId == null -> null
            else -> nextSubcategoryId
        }
        val nextCounterpartyId = applyPatchField(patch.counterpartyId, current.counterpartyId)
        val nextType = patch.type ?: current.type
        val nextDate = patch.date ?: current.date
        val nextAmount = patch.amount ?: current.amount
        val nextProjectId = applyPatchField(patch.projectId, current.projectId)
        val nextDirectionId = applyPatchField(patch.directionId, current.directionId)
        val nextSubprojectId = applyPatchField(patch.subprojectId, current.subprojectId)
        val nextComment = applyPatchField(patch.comment, current.comment)

        // Unchanged links keep their nested objects; changed ones are looked up in MockData
        // (null if the id is not found).
        val nextAccount = if (nextAccountId == current.accountId) current.account else resolveAccount(nextAccountId)
        val nextCategory = if (nextCategoryId == current.categoryId) current.category else resolveCategory(nextCategoryId)
        val nextSubcategory = if (finalSubcategoryId == current.subcategoryId) current.subcategory else resolveSubcategory(finalSubcategoryId)
        val nextCounterparty = if (nextCounterpartyId == current.counterpartyId) current.counterparty else resolveCounterparty(nextCounterpartyId)

        val updated = current.copy(
            type = nextType,
            date = nextDate,
            amount = nextAmount,
            account = nextAccount,
            category = nextCategory,
            subcategory = nextSubcategory,
            counterparty = nextCounterparty,
            comment = nextComment,
            directionId = nextDirectionId,
            projectId = nextProjectId,
            subprojectId = nextSubprojectId,
            accountId = nextAccountId,
            categoryId = nextCategoryId,
            subcategoryId = finalSubcategoryId,
            counterpartyId = nextCounterpartyId,
        )
        // The entry is replaced in place, so it keeps its position in the listing.
        transactions[idx] = updated
        return updated
    }

    override suspend fun deleteTransaction(id: String) {
        delay(300L)
        // removeAll deletes every entry with this id and returns false only when none matched,
        // which becomes NotFound.
        if (!transactions.removeAll { it.id == id }) throw ApiError.NotFound
    }

    override suspend fun createTransfer(body: CreateTransferRequest): TransferCreated {
        delay(300L)
        // Only a fresh id is produced; the transactions list is not touched.
        return TransferCreated(id = "tr-${UUID.randomUUID()}")
    }

    override suspend fun listTransactions(
        page: Int,
        limit: Int,
        filter: TransactionFilter,
    ): TransactionsPage {
        delay(300L)
        // Example: page 0 becomes 1, and a limit of 0 becomes 1. A limit above
        // RealCashflowService.MAX_PAGE_LIMIT is capped at that limit.
        val safePage = page.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, RealCashflowService.MAX_PAGE_LIMIT)
        val q = filter.toQueryMap()

        // toList takes a copy to filter. Each check below skips the whole filter when its key is
        // absent from the query map.
        val filtered = transactions.toList().filter { tx ->
            if (q["type"] != null && tx.type.name.lowercase() != q["type"]) return@filter false
            if (q["accountId"] != null) {
                val aid = q["accountId"]
                // Match either the main (income/expense) account or either leg of a transfer.
                val hit = tx.accountId == aid
                    || tx.account?.id == aid
                    || tx.transfer?.fromAccount?.id == aid
                    || tx.transfer?.toAccount?.id == aid
                if (!hit) return@filter false
            }
            // When the plain id field is null, the nested object's id is used in its place. The
            // same applies to counterparties on the next line.
            if (q["categoryId"] != null && (tx.categoryId ?: tx.category?.id) != q["categoryId"]) return@filter false
            if (q["counterpartyId"] != null && (tx.counterpartyId ?: tx.counterparty?.id) != q["counterpartyId"]) return@filter false
            if (q["subprojectId"] != null && tx.subprojectId != q["subprojectId"]) return@filter false
            // take(10) keeps the first ten characters of tx.date and compares them as strings, so
            // both bounds are inclusive. The order only matches date order when both sides use the
            // same fixed-width, year-first form.
            if (q["dateFrom"] != null && tx.date.take(10) < q["dateFrom"]!!) return@filter false
            if (q["dateTo"] != null && tx.date.take(10) > q["dateTo"]!!) return@filter false
            true
        }

        // Example: page 3 with limit 20 gives from = 40, so items 40..59 of the filtered list are
        // returned; drop past the end yields an empty page.
        val from = ((safePage - 1) * safeLimit).coerceAtLeast(0)
        val items = filtered.drop(from).take(safeLimit)
        val total = filtered.size
        // Ceiling division: 45 items with limit 20 gives 3 pages; 0 items gives 0 pages.
        val pages = (total + safeLimit - 1) / safeLimit
        return TransactionsPage(
            items = items,
            pagination = Pagination(page = safePage, limit = safeLimit, total = total, pages = pages),
        )
    }

    override suspend fun convertToTransfer(body: ConvertToTransferRequest): ConvertToTransferResult {
        delay(300L)
        // Find counterpart account.
        val counterpart = MockData.cashflowAccounts.firstOrNull { it.id == body.counterpartAccountId }
            ?: throw ApiError.ServerError("Счёт-контрагент не найден", "HTTP_400")
        // Every transaction must exist, and all of them must share one currency.
        val targets = body.transactionIds.map { id ->
            val tx = transactions.firstOrNull { it.id == id }
                ?: throw ApiError.ServerError("Некоторые транзакции не найдены", "HTTP_400")
            // Passing the same id twice is refused in the same way as an id that is already a
            // transfer.
            if (tx.transferId != null || body.transactionIds.count { it == id } > 1) {
                throw ApiError.ServerError("Некоторые транзакции уже являются переводами", "HTTP_400")
            }
            // The own account is the nested object, or else it is looked up by accountId; first
            // throws NoSuchElementException if neither gives an account.
            tx to (tx.account ?: MockData.cashflowAccounts.first { it.id == tx.accountId })
        }
        // Only the transactions' own accounts are compared here; the counterpart account may use a
        // different currency, which is handled per amount below.
        val currencies = targets.map { it.second.currencyCode }.toSet()
        if (currencies.size > 1) {
            throw ApiError.ServerError("Все проводки должны быть в одной валюте", "HTTP_400")
        }

        // Second pass: the writes happen only after every id has passed the checks above.
        val createdIds = mutableListOf<String>()
        body.transactionIds.forEach { id ->
            val idx = transactions.indexOfFirst { it.id == id }
            if (idx < 0) throw ApiError.ServerError("Некоторые транзакции не найдены", "HTTP_400")
            val tx = transactions[idx]
            // Already-transfer and repeated ids were refused above, before any write.
            if (tx.transferId != null) {
                // The loop has no suspension points after the first pass, so this check repeats
                // what was already proven in that pass.
                throw ApiError.ServerError("Некоторые транзакции уже являются переводами", "HTTP_400")
            }
            val ourAccount = tx.account ?: MockData.cashflowAccounts.first { it.id == tx.accountId }
            val isExpense = tx.type == TransactionType.EXPENSE
            // direction: expense → from our account to the counterpart
            //            income  → from the counterpart to our account
            val fromAccount = if (isExpense) ourAccount else counterpart
            val toAccount = if (isExpense) counterpart else ourAccount
            val singleCurrency = fromAccount.currencyCode == toAccount.currencyCode
            // Example: an expense of 900 from our RUB account to a USD counterpart with
            // targetAmount 10 gives fromAmount 900 and toAmount 10. For income the roles swap:
            // fromAmount takes targetAmount and toAmount keeps tx.amount. With equal currencies or
            // no targetAmount, both sides are tx.amount.
            val fromAmount = if (isExpense || singleCurrency) tx.amount else (body.targetAmount ?: tx.amount)
            val toAmount = if (!isExpense || singleCurrency) tx.amount else (body.targetAmount ?: tx.amount)
            // Each converted transaction gets its own transfer id; they are not merged into one
            // transfer.
            val newTransferId = "tr-${UUID.randomUUID()}"
            transactions[idx] = tx.copy(
                transferId = newTransferId,
                transfer = TransferInfo(
                    id = newTransferId,
                    fromAmount = fromAmount,
                    toAmount = toAmount,
                    fromCurrency = fromAccount.currencyCode,
                    toCurrency = toAccount.currencyCode,
                    fromAccount = TransferAccountRef(fromAccount.id, fromAccount.name, fromAccount.currencyCode),
                    toAccount = TransferAccountRef(toAccount.id, toAccount.name, toAccount.currencyCode),
                ),
                // After conversion the tx is a transfer, not an income/expense, so its
                // classification links are cleared.
                category = null,
                counterparty = null,
                subcategory = null,
                categoryId = null,
                subcategoryId = null,
                counterpartyId = null,
            )
            createdIds.add(newTransferId)
        }
        // count always equals the number of requested ids, since any failure throws before the
        // result is built.
        return ConvertToTransferResult(transferIds = createdIds, count = createdIds.size)
    }

    /** Collapses a [Field] to its effective String? value given the current field value. */
    private fun applyPatchField(field: Field<String>, current: String?): String? = when (field) {
        // Keep returns the current value, Clear returns null, and Set returns its value even when
        // it equals the current one.
        Field.Keep -> current
        Field.Clear -> null
        is Field.Set -> field.value
    }

    /**
     * Ids that are missing from MockData resolve to null without an error, so the id field and the
     * nested object can differ after an update.
     */
    private fun resolveAccount(id: String?): FinancialAccount? =
        if (id == null) null else MockData.cashflowAccounts.firstOrNull { it.id == id }

    /**
     * The category is searched across all groups, including inactive ones, and the groups are
     * flattened again on every call.
     */
    private fun resolveCategory(id: String?): Category? =
        if (id == null) null else flattenCategories(MockData.cashflowCategoryGroups).firstOrNull { it.id == id }

    /**
     * The subcategory is searched under every category, not only the one the transaction now links
     * to.
     */
    private fun resolveSubcategory(id: String?): Subcategory? {
        if (id == null) return null
        return flattenCategories(MockData.cashflowCategoryGroups)
            .flatMap { it.subcategories ?: emptyList() }
            .firstOrNull { it.id == id }
    }

    /**
     * Like the other lookups, a null id or an unknown id yields null.
     */
    private fun resolveCounterparty(id: String?): Counterparty? =
        if (id == null) null else MockData.cashflowCounterparties.firstOrNull { it.id == id }
}
