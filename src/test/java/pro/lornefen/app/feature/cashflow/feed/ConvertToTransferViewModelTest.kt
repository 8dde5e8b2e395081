/*
 * Converts a bank-account expense into a transfer to a USD account against the stub server, then
 * reads the result back through the same cashflow service. The view model is built from the
 * container and the chosen transaction. The test waits for its accounts, picks the target account,
 * sets the target amount and submits. It then looks the same transaction id up again.
 */
package pro.lornefen.app.feature.cashflow.feed

import android.app.Application
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.feature.cashflow.awaitMain
import pro.lornefen.app.feature.cashflow.build
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConvertToTransferViewModelTest {
    /**
     * JUnit creates a new instance of the class for each test method, so every test gets its own
     * server.
     */
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun convertsAnExpenseIntoACrossCurrencyTransfer() {
        val container = liveContainer(server)
        val cashflow = container.cashflowService()
        // Takes the first expense of acc-bank on page 1 as the transaction to convert.
        val tx = runBlocking { cashflow.listTransactions(1, filter = TransactionFilter(accountId = "acc-bank", type = "expense")) }.items.first()
        val vm = build<ConvertToTransferViewModel>(ConvertToTransferViewModel.factory(container, tx))
        // The accounts list is waited for before selectAccount is called.
        awaitMain { vm.state.value.accounts.isNotEmpty() }
        vm.selectAccount("acc-usd")
        // With a target account chosen but no target amount yet, the form must not be submittable.
        assertFalse(vm.state.value.canSubmit)
        vm.setTargetAmount("130")
        vm.submit()
        awaitMain { vm.state.value.done }

        val transfer = runBlocking { cashflow.listTransactions(1, 100) }.items.single { it.id == tx.id }.transfer!!
        assertEquals(listOf("acc-bank", "acc-usd"), listOf(transfer.fromAccount?.id, transfer.toAccount?.id))
        // compareTo ignores scale, so a value such as 130.00 from the server still matches 130,
        // where equals would not.
        assertEquals(0, transfer.toAmount.compareTo(BigDecimal(130)))
    }
}
