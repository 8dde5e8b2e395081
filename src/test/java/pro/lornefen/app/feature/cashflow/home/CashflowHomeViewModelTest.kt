/*
 * Checks the home screen's expense-breakdown helpers on a hand-built list, and the view model's
 * loading of each block. The first test feeds six transactions through expensesByCategory,
 * dominantExpenseCurrency, otherExpenseCurrencies and ExpensesBlock.filterFor. The second wraps
 * the mock service so that listTransactions fails while a flag is set. It checks that the failure
 * hits only the blocks built from that call, that retryRecent reloads only the recent list, and
 * that refresh reloads the rest.
 */
package pro.lornefen.app.feature.cashflow.home

import android.app.Application
import android.os.Looper
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionType.EXPENSE
import pro.lornefen.app.data.model.cashflow.TransactionType.INCOME
import pro.lornefen.app.data.model.cashflow.TransactionsPage
import pro.lornefen.app.data.model.reference.Category
import pro.lornefen.app.data.model.reference.CategoryType
import pro.lornefen.app.data.prefs.SharedPrefsAppPreferences
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.data.service.mock.MockCashflowService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CashflowHomeViewModelTest {

    @Test
    fun expensesByCategoryTakesPlainExpensesOfTheDominantCurrency() {
        val food = Category("cat-food", "Продукты", CategoryType.EXPENSE)
        // Builds an expense dated 2025-03-10 whose id is "t" plus the amount, so every row here
        // gets a distinct id.
        fun tx(amount: String, currency: String = "RUB", category: Category? = null) =
            Transaction("t$amount", EXPENSE, "2025-03-10", BigDecimal(amount), currency, category = category)
        // Worked case: RUB expenses of 300 and 100 in food plus 600 without a category make 1000,
        // so the shares are 0.6 and 0.4, with the larger one first. The 50 USD expense, the 999
        // entry with a transferId and the 5000 income are left out.
        val items = listOf(
            tx("300", category = food), tx("100", category = food), tx("600"), tx("50", "USD"),
            tx("999").copy(transferId = "tr-1"), tx("5000").copy(type = INCOME),
        )

        val shares = expensesByCategory(items)
        assertEquals(listOf(null to BigDecimal("600"), "cat-food" to BigDecimal("400")), shares.map { it.categoryId to it.amount })
        assertEquals(listOf(NO_CATEGORY_LABEL, "Продукты"), shares.map { it.categoryName })
        assertEquals(1.0, shares.sumOf { it.share }, 1e-9)
        // USD is reported as the one other expense currency next to the dominant RUB.
        assertEquals(listOf("USD"), otherExpenseCurrencies(items, dominantExpenseCurrency(items)))
        val block = ExpensesBlock(shares, "RUB", false, java.time.YearMonth.of(2025, 3), "2025-03-01", "2025-03-10")
        // The uncategorised share has no filter, while a category share maps to an expense filter
        // over the block's date range.
        assertEquals(null, block.filterFor(shares[0]))
        assertEquals(TransactionFilter(type = "expense", categoryId = "cat-food", dateFrom = "2025-03-01", dateTo = "2025-03-10"), block.filterFor(shares[1]))
    }

    @Test
    fun aFailedBlockFailsAloneAndRetryOrRefreshLoadsIt() {
        var down = true
        // Delegates everything to a mock service except listTransactions, which throws a network
        // error while down is true.
        val service = object : CashflowService by MockCashflowService() {
            override suspend fun listTransactions(page: Int, limit: Int, filter: TransactionFilter): TransactionsPage =
                if (down) throw ApiError.NetworkError else MockCashflowService().listTransactions(page, limit, filter)
        }
        val prefs = SharedPrefsAppPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        val vm = CashflowHomeViewModel(service, prefs, canViewAccounts = true)
        settle()
        // Accounts reach Ready, because that block is not fed by the failing listTransactions.
        assertTrue(vm.state.value.accounts is BlockState.Ready)
        assertEquals(BlockState.Failed("Нет соединения с сервером"), vm.state.value.expenses)
        assertEquals(BlockState.Failed("Нет соединения с сервером"), vm.state.value.recent)

        down = false
        vm.retryRecent()
        settle()
        assertEquals(RECENT_LIMIT, (vm.state.value.recent as BlockState.Ready).data.size)
        // retryRecent reloads only the recent list; the expenses block stays Failed until refresh.
        assertTrue(vm.state.value.expenses is BlockState.Failed)
        vm.refresh()
        settle()
        assertTrue(vm.state.value.expenses is BlockState.Ready)
        assertEquals(false, vm.state.value.isRefreshing)
    }

    /**
     * Advances the main looper's clock by two seconds, running every task that falls due, so the
     * view model's work posted there completes.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}
