// Part of the stub API server (stubs/), standing in for the backend's /api/cashflow: one organisation's accounts,
// references and transactions in memory, with the listing, filters, pages, edits, transfers and balances the
// app's CashflowApi uses.
package pro.lornefen.stubs

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import pro.lornefen.app.data.model.cashflow.AccountGroupDto
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.AccountWithSeries
import pro.lornefen.app.data.model.cashflow.ConvertToTransferRequest
import pro.lornefen.app.data.model.cashflow.ConvertToTransferResult
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.CreateTransferRequest
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.cashflow.SeriesPoint
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.model.cashflow.TransactionsPage
import pro.lornefen.app.data.model.cashflow.TransferAccountRef
import pro.lornefen.app.data.model.cashflow.TransferCreated
import pro.lornefen.app.data.model.cashflow.TransferInfo
import pro.lornefen.app.data.model.common.Pagination
import pro.lornefen.app.serialization.lorneFenJson

class CashflowBook(seed: Book, private val newId: () -> String, private val attachmentCount: (String) -> Int) {
    private val accounts = seed.accounts
    private val groups = seed.groups
    val categoryGroups = seed.categoryGroups
    val counterparties = seed.counterparties
    val directions = seed.directions
    private val transactions = seed.transactions.map { it.copy(createdAt = it.createdAt ?: "${it.date}T09:00:00Z") }.toMutableList()

    private fun account(id: String?) = accounts.firstOrNull { it.id == id }
    private fun category(id: String?) = categoryGroups.flatMap { it.categories }.firstOrNull { it.id == id }
    private fun subcategory(id: String?) =
        categoryGroups.flatMap { it.categories }.flatMap { it.subcategories.orEmpty() }.firstOrNull { it.id == id }
    private fun index(id: String) = transactions.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        ?: throw ApiFailure(404, "Операция не найдена", "NOT_FOUND")

    fun contains(id: String) = transactions.any { it.id == id }

    /** What a transaction does to one account's balance; planned ones do nothing yet. */
    private fun effect(t: Transaction, accountId: String): BigDecimal {
        if (t.isPlanned) return BigDecimal.ZERO
        t.transfer?.let { tr ->
            return (if (tr.toAccount?.id == accountId) tr.toAmount else BigDecimal.ZERO) -
                (if (tr.fromAccount?.id == accountId) tr.fromAmount else BigDecimal.ZERO)
        }
        if (t.accountId != accountId) return BigDecimal.ZERO
        return if (t.type == TransactionType.INCOME) t.amount else t.amount.negate()
    }

    private fun balance(a: FinancialAccount, upTo: String = "9999-12-31") =
        transactions.filter { it.date <= upTo }.fold(a.initialBalance) { sum, t -> sum + effect(t, a.id) }

    fun accountsWithBalances() = accounts.map { it.copy(currentBalance = balance(it)) }

    fun accountGroups(): AccountGroupsResponse {
        val today = LocalDate.now()
        fun series(a: FinancialAccount) = AccountWithSeries(
            a.id, a.name, a.type, a.currencyCode, balance(a),
            pendingCount = transactions.count { it.isPlanned && it.accountId == a.id },
            series = (13 downTo 0).map { today.minusDays(it.toLong()).toString() }.map { SeriesPoint(it, balance(a, it)) },
            isActive = a.isActive,
        )
        val grouped = groups.flatMap { it.accountIds }.toSet()
        return AccountGroupsResponse(
            groups.map { g -> AccountGroupDto(g.id, g.name, g.accountIds.mapNotNull(::account).map(::series)) },
            accounts.filter { it.id !in grouped }.map(::series),
        )
    }

    /** The transaction as the API shows it: the flat ids plus the objects they name. */
    private fun view(t: Transaction) = t.copy(
        account = account(t.accountId),
        category = category(t.categoryId)?.copy(subcategories = null),
        subcategory = subcategory(t.subcategoryId),
        counterparty = counterparties.firstOrNull { it.id == t.counterpartyId },
        attachmentCount = attachmentCount(t.id),
    )

    /** The query of CashflowApi.listTransactions: page, limit, sortBy, sortOrder and TransactionFilter.toQueryMap. */
    fun page(q: Map<String, String>): TransactionsPage {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 500)
        fun matches(key: String, value: String?) = q[key] == null || q[key] == value
        val found = transactions.filter { t ->
            (q["type"] == null || t.transferId == null && t.type.name.lowercase() == q["type"]) &&
                (q["accountId"] == null || q["accountId"] == t.accountId || q["accountId"] == t.transfer?.toAccount?.id) &&
                matches("categoryId", t.categoryId) && matches("subcategoryId", t.subcategoryId) &&
                matches("counterpartyId", t.counterpartyId) && matches("subprojectId", t.subprojectId) &&
                t.date >= q["dateFrom"].orEmpty() && t.date <= (q["dateTo"] ?: "9999-12-31")
        }
        val byKey = compareBy<Transaction>({ if (q["sortBy"] == "createdAt") it.createdAt else it.date }, { it.createdAt })
        val sorted = found.sortedWith(if (q["sortOrder"] == "asc") byKey else byKey.reversed())
        val items = sorted.drop((page - 1) * limit).take(limit).map(::view)
        return TransactionsPage(items, Pagination(page, limit, found.size, (found.size + limit - 1) / limit))
    }

    private fun check(t: Transaction): Transaction {
        account(t.accountId) ?: throw invalid("Счёт не найден")
        if (t.amount.signum() <= 0) throw invalid("Сумма должна быть больше нуля")
        LocalDate.parse(t.date)
        if (t.categoryId != null && category(t.categoryId) == null) throw invalid("Категория не найдена")
        return t
    }

    fun create(r: CreateTransactionRequest): Transaction {
        val t = check(Transaction(
            id = "tx-${newId()}", type = r.type, date = r.date, amount = r.amount, currencyCode = r.currencyCode,
            accountId = r.accountId, categoryId = r.categoryId, subcategoryId = r.subcategoryId,
            counterpartyId = r.counterpartyId, projectId = r.projectId, directionId = r.directionId,
            subprojectId = r.subprojectId, comment = r.comment, createdAt = Instant.now().toString(),
        ))
        transactions += t
        return view(t)
    }

    /** A key sets the field, a JSON null clears it, a missing key keeps it (TransactionPatch.toJson). */
    fun patch(id: String, body: JsonObject): Transaction {
        val i = index(id)
        if (transactions[i].transferId != null) throw invalid("Перевод нельзя изменить как операцию")
        val merged = lorneFenJson.encodeToJsonElement(transactions[i]).jsonObject + body.filterKeys { it in PATCHABLE }
        val next = check(lorneFenJson.decodeFromJsonElement<Transaction>(JsonObject(merged)))
        transactions[i] = if (next.categoryId == null) next.copy(subcategoryId = null) else next
        return view(transactions[i])
    }

    fun delete(id: String) {
        transactions.removeAt(index(id))
    }

    private fun ref(a: FinancialAccount) = TransferAccountRef(a.id, a.name, a.currencyCode)

    private fun transferInfo(from: FinancialAccount, fromAmount: BigDecimal, to: FinancialAccount, toAmount: BigDecimal) =
        TransferInfo("tr-${newId()}", fromAmount, toAmount, from.currencyCode, to.currencyCode, ref(from), ref(to))

    fun transfer(r: CreateTransferRequest): TransferCreated {
        val from = account(r.fromAccountId) ?: throw invalid("Счёт списания не найден")
        val to = account(r.toAccountId) ?: throw invalid("Счёт зачисления не найден")
        if (from.id == to.id) throw invalid("Счета перевода должны различаться")
        if (r.fromAmount.signum() <= 0 || r.toAmount.signum() <= 0) throw invalid("Сумма должна быть больше нуля")
        LocalDate.parse(r.date)
        val info = transferInfo(from, r.fromAmount, to, r.toAmount)
        transactions += Transaction(
            id = "tx-${newId()}", type = TransactionType.EXPENSE, date = r.date, amount = r.fromAmount,
            currencyCode = from.currencyCode, accountId = from.id, comment = r.description,
            createdAt = Instant.now().toString(), transferId = info.id, transfer = info,
        )
        return TransferCreated(info.id)
    }

    /** An expense becomes a transfer to the counterpart account, an income one from it. */
    fun convert(r: ConvertToTransferRequest): ConvertToTransferResult {
        val counterpart = account(r.counterpartAccountId) ?: throw invalid("Счёт-контрагент не найден")
        val targets = r.transactionIds.map(::index)
        if (targets.any { transactions[it].transferId != null }) throw invalid("Некоторые операции уже являются переводами")
        if (targets.any { transactions[it].accountId == counterpart.id }) throw invalid("Счёт-контрагент совпадает со счётом операции")
        if (targets.map { account(transactions[it].accountId)?.currencyCode }.toSet().size > 1) {
            throw invalid("Все операции должны быть в одной валюте")
        }
        val ids = targets.map { i ->
            val t = transactions[i]
            val own = account(t.accountId)!!
            val other = if (own.currencyCode == counterpart.currencyCode) t.amount else r.targetAmount ?: t.amount
            val info = if (t.type == TransactionType.EXPENSE) transferInfo(own, t.amount, counterpart, other)
            else transferInfo(counterpart, other, own, t.amount)
            transactions[i] = t.copy(
                transferId = info.id, transfer = info, accountId = info.fromAccount!!.id,
                categoryId = null, subcategoryId = null, counterpartyId = null,
            )
            info.id
        }
        return ConvertToTransferResult(ids, ids.size)
    }

    private companion object {
        val PATCHABLE = setOf(
            "type", "date", "amount", "accountId", "currencyCode", "categoryId", "subcategoryId",
            "counterpartyId", "projectId", "directionId", "subprojectId", "comment",
        )
    }
}

fun invalid(message: String) = ApiFailure(400, message, "VALIDATION_ERROR")
