/*
 * Retrofit calls for the cash-flow backend. Reads cover a paged transaction list, accounts,
 * counterparties, category groups, account groups and the directions tree. Writes create, patch,
 * delete or convert transactions and create transfers. Every call is a suspend function whose
 * result comes inside ApiResponse.
 */
package pro.lornefen.app.data.remote

import kotlinx.serialization.json.JsonObject
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.ConvertToTransferRequest
import pro.lornefen.app.data.model.cashflow.ConvertToTransferResult
import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.DeletedResponse
import pro.lornefen.app.data.model.cashflow.DirectionsTreeResponse
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionsPage
import pro.lornefen.app.data.model.cashflow.TransferCreated
import pro.lornefen.app.data.model.common.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface CashflowApi {
    /**
     * page, limit, sortBy and sortOrder are always sent. Each entry of filter becomes one more
     * query parameter, so an empty map adds nothing. A filter key equal to one of the fixed names
     * makes that name appear twice in the URL.
     */
    @GET("/api/cashflow/transactions")
    suspend fun listTransactions(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("sortBy") sortBy: String,
        @Query("sortOrder") sortOrder: String,
        @QueryMap filter: Map<String, String>,
    ): ApiResponse<TransactionsPage>

    @GET("/api/cashflow/accounts")
    suspend fun accounts(): ApiResponse<List<FinancialAccount>>

    @GET("/api/cashflow/counterparties")
    suspend fun counterparties(): ApiResponse<List<Counterparty>>

    /**
     * activeOnly is a non-null Boolean, so it is always sent as true or false.
     */
    @GET("/api/directions")
    suspend fun directionsTree(@Query("activeOnly") activeOnly: Boolean): ApiResponse<DirectionsTreeResponse>

    /**
     * With the default null, Retrofit leaves selectableOnly out of the URL. True or false is sent
     * as written.
     */
    @GET("/api/cashflow/categories")
    suspend fun categoryGroups(@Query("selectableOnly") selectableOnly: Boolean? = null): ApiResponse<List<CategoryGroupDto>>

    /** Преобразование операции в перемещение. */
    @POST("/api/cashflow/transactions/convert-to-transfer")
    suspend fun convertToTransfer(@Body body: ConvertToTransferRequest): ApiResponse<ConvertToTransferResult>

    /**
     * Retrofit URL-encodes the id as a path value, so an id containing a slash stays a single path
     * segment.
     */
    @DELETE("/api/cashflow/transactions/{id}")
    suspend fun deleteTransaction(@Path("id") id: String): ApiResponse<DeletedResponse>

    /** Создание операции. */
    @POST("/api/cashflow/transactions")
    suspend fun createTransaction(@Body body: CreateTransactionRequest): ApiResponse<Transaction>

    /** Создание перемещения. */
    @POST("/api/cashflow/transfers")
    suspend fun createTransfer(@Body body: CreateTransferRequest): ApiResponse<TransferCreated>

    /** Группы счетов. */
    @GET("/api/cashflow/account-groups")
    suspend fun accountGroups(): ApiResponse<AccountGroupsResponse>

    /** Частичное редактирование операции. */
    @PATCH("/api/cashflow/transactions/{id}")
    suspend fun updateTransaction(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): ApiResponse<Transaction>
}
