/*
 * Implements CashflowService by forwarding each call to the matching CashflowApi method inside
 * apiCall, and keeps no state beyond the api instance. Only a few calls adjust their arguments
 * before sending: listing clamps paging and adds a fixed newest-first date sort, category groups
 * turn a false flag into null, the directions tree is always requested with true, and patches are
 * turned into JSON first.
 */
package pro.lornefen.app.data.service.real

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
import pro.lornefen.app.data.remote.CashflowApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.CashflowService

class RealCashflowService(private val api: CashflowApi) : CashflowService {

    override suspend fun createTransaction(body: CreateTransactionRequest): Transaction =
        apiCall { api.createTransaction(body) }

    override suspend fun createTransfer(body: CreateTransferRequest): TransferCreated =
        apiCall { api.createTransfer(body) }

    override suspend fun listTransactions(page: Int, limit: Int, filter: TransactionFilter): TransactionsPage {
        // Защитные границы пагинации; сортировка по дате, новые сначала.
        return apiCall {
            // Any page below 1 is sent as page 1, so 0 or -3 both request the first page.
            val safePage = page.coerceAtLeast(1)
            // Limit is clamped to 1..MAX_PAGE_LIMIT, so 0 becomes 1 and 1000 becomes 500.
            val safeLimit = limit.coerceIn(1, MAX_PAGE_LIMIT)
            val query = filter.toQueryMap()
            // The sort is fixed to "date" and "desc" here, and the filter's query map is passed
            // alongside it.
            api.listTransactions(safePage, safeLimit, "date", "desc", query)
        }
    }

    override suspend fun fetchAccounts(): List<FinancialAccount> =
        apiCall { api.accounts() }

    override suspend fun fetchAccountGroups(): AccountGroupsResponse =
        apiCall { api.accountGroups() }

    override suspend fun fetchCategoryGroups(selectableOnly: Boolean): List<CategoryGroupDto> =
        apiCall { api.categoryGroups(if (selectableOnly) true else null) }

    override suspend fun fetchCounterparties(): List<Counterparty> =
        apiCall { api.counterparties() }

    override suspend fun fetchDirectionsTree(): DirectionsTreeResponse =
        apiCall { api.directionsTree(true) }

    override suspend fun updateTransaction(id: String, patch: TransactionPatch): Transaction =
        apiCall { api.updateTransaction(id, patch.toJson()) }

    override suspend fun deleteTransaction(id: String) {
        // Whatever apiCall returns is discarded, so callers only get Unit.
        apiCall { api.deleteTransaction(id) }
    }

    override suspend fun convertToTransfer(body: ConvertToTransferRequest): ConvertToTransferResult =
        apiCall { api.convertToTransfer(body) }

    companion object {
        /**
         * Upper bound used when clamping the page size in listTransactions.
         */
        const val MAX_PAGE_LIMIT = 500
    }
}
