/*
 * Declares the suspend contract for the cashflow domain: reference data (accounts, account groups,
 * the directions tree, category groups, counterparties), paged transaction listing, transaction
 * create, update and delete, transfer creation, and conversion of an existing transaction into a
 * transfer. Three methods carry @Throws for ApiError types: update may raise NotFound or
 * ServerError, delete NotFound, and convertToTransfer ServerError. Kotlin does not enforce these
 * annotations; they only add the exceptions to the signatures Java callers see.
 */
package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.ConvertToTransferRequest
import pro.lornefen.app.data.model.cashflow.ConvertToTransferResult
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionPatch
import pro.lornefen.app.data.model.cashflow.TransactionsPage
import pro.lornefen.app.data.model.cashflow.TransferCreated
import pro.lornefen.app.data.remote.ApiError

/**
 * Домен движения средств: счета, группы счетов, направления, операции и переводы.
 */
interface CashflowService {
    /**
     * These reference calls, apart from fetchCategoryGroups, take no arguments and so accept no
     * paging or filtering.
     */
    suspend fun fetchAccounts(): List<FinancialAccount>
    suspend fun fetchAccountGroups(): AccountGroupsResponse
    suspend fun fetchDirectionsTree(): DirectionsTreeResponse
    /**
     * selectableOnly defaults to false when a caller omits it.
     */
    suspend fun fetchCategoryGroups(selectableOnly: Boolean = false): List<CategoryGroupDto>
    suspend fun fetchCounterparties(): List<Counterparty>

    /** Список транзакций постранично. */
    suspend fun listTransactions(
        page: Int,
        limit: Int = 20,
        filter: TransactionFilter = TransactionFilter(),
    ): TransactionsPage

    /** Обновление операции. */
    @Throws(ApiError.NotFound::class, ApiError.ServerError::class)
    suspend fun updateTransaction(id: String, patch: TransactionPatch): Transaction

    /** Ручное создание операции. */
    suspend fun createTransaction(body: CreateTransactionRequest): Transaction

    /** Удалить операцию. */
    @Throws(ApiError.NotFound::class)
    suspend fun deleteTransaction(id: String)

    /** Создать перевод между счетами. */
    suspend fun createTransfer(body: CreateTransferRequest): TransferCreated

    /** Конвертировать операцию в перевод. */
    @Throws(ApiError.ServerError::class)
    suspend fun convertToTransfer(body: ConvertToTransferRequest): ConvertToTransferResult
}
