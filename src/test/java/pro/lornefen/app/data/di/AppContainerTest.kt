/*
 * Checks that with useLiveAPI off the application's container hands out mock auth, cashflow and
 * payroll services whose demo data agree with each other.
 */
package pro.lornefen.app.data.di

import androidx.test.core.app.ApplicationProvider
import java.time.YearMonth
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.model.cashflow.TransactionFilter

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    @Test
    fun mockServicesServeConsistentDemoDataWhenLiveApiIsOff() = runTest {
        val container = ApplicationProvider.getApplicationContext<LorneFenApp>().container
        // Set before asking for any service, so each service fetched below is the mock one.
        container.useLiveAPI = false

        val session = container.authService().login("anna@lornefen.test", "secret123")
        assertTrue(session.memberships.size >= 2)

        val cashflow = container.cashflowService()
        val accountIds = cashflow.fetchAccounts().map { it.id }
        // Page 1 holds 3 expense items with more left, and each item's resolved account must be
        // among the fetched accounts.
        val page = cashflow.listTransactions(page = 1, limit = 3, filter = TransactionFilter(type = "expense"))
        assertEquals(3, page.items.size)
        assertTrue(page.pagination.hasMore)
        assertTrue(page.items.all { it.type.name == "EXPENSE" && it.resolvedAccountId in accountIds })

        val dashboard = container.payrollService().fetchDashboard(YearMonth.now().toString())
        // The dashboard for the current month string reports a period starting in that month.
        assertEquals(YearMonth.now(), YearMonth.from(dashboard.period!!.start))
        assertTrue(dashboard.stats.shiftsCount > 0)
    }
}
