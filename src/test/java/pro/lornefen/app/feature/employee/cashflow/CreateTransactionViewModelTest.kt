/*
 * Tests the transaction form. Pure helpers for amount parsing and edit patches are checked first.
 * The view model then creates an expense with category, project, counterparty and a file, an
 * income, and a cross-account transfer against the stub server. Further tests cover an edit that
 * changes only the amount and the sheet's save-button gating. The form helper builds a fresh
 * container and view model on the shared server and waits for accounts, so writes from one form
 * are visible to the next form and to later reads.
 */
package pro.lornefen.app.feature.employee.cashflow

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.awaitMain
import pro.lornefen.app.feature.cashflow.build
import pro.lornefen.app.feature.cashflow.components.CategoryMenuRow
import pro.lornefen.app.feature.cashflow.components.CategorySelection
import pro.lornefen.app.feature.cashflow.components.ProjectMenuRow
import pro.lornefen.app.feature.cashflow.components.ProjectSelection
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreateTransactionViewModelTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    /**
     * existing is null for a new entry and the transaction to edit otherwise; the form is returned
     * only after its accounts have loaded.
     */
    private fun form(existing: Transaction? = null): Pair<CreateTransactionViewModel, AppContainer> {
        val container = liveContainer(server)
        val vm = build<CreateTransactionViewModel>(CreateTransactionViewModel.factory(container, true, existing))
        awaitMain { vm.state.value.accounts.isNotEmpty() }
        return vm to container
    }

    private fun CreateTransactionViewModel.submitAndWait() {
        submit()
        awaitMain { state.value.done }
    }

    @Test
    fun amountParsingAndPatchOfChangedFieldsOnly() {
        // Spaces are dropped and the comma is read as the decimal point: " 1 234,50 " gives
        // 1234.50, keeping both decimals.
        assertEquals(BigDecimal("1234.50"), parseAmountInput(" 1 234,50 "))
        assertNull(parseAmountInput(""))
        // Empty input and input containing letters both parse to null, not zero.
        assertNull(parseAmountInput("12a"))
        val tx = Transaction("t", TransactionType.EXPENSE, "2024-05-01", BigDecimal("500.00"), accountId = "a", counterpartyId = "cp", comment = "old")
        val start = initialState(tx, LocalDate.of(2024, 6, 1), canViewCounterparties = true)
        // A state built straight from the transaction yields an empty patch.
        assertTrue(buildTransactionPatch(start, tx).isEmpty)
        // Worked case: amount 500.00 changed to 750, the counterparty cleared and the comment set
        // to " new " give a patch with amount 750, an explicit null counterpartyId and the trimmed
        // comment. Fields that kept their value are left out.
        val changed = buildTransactionPatch(start.copy(amountInput = "750", comment = " new ", counterpartyId = null), tx)
        assertEquals("""{"amount":750,"counterpartyId":null,"comment":"new"}""", changed.toJson().toString())
        // Without the counterparty permission the counterparty is never sent.
        assertTrue(buildTransactionPatch(initialState(tx, LocalDate.of(2024, 6, 1)).copy(counterpartyId = null), tx).isEmpty)
    }

    @Test
    fun createsExpenseWithDetailsAndFileThenIncomeAndTransfer() {
        val (expense, container) = form()
        val s = expense.state.value
        // Picks the first subcategory option from the menu. The checks below expect it to be
        // sub-coffee under cat-food, and the first subproject to be sp-morning under prj-hall.
        expense.selectCategory(s.categoryMenu.filterIsInstance<CategoryMenuRow.Option>().map { it.selection }.first { it is CategorySelection.Subcategory })
        expense.selectProject(s.projectMenu.filterIsInstance<ProjectMenuRow.Option>().map { it.selection }.first { it is ProjectSelection.Subproject })
        expense.selectCounterparty("cp-coffee")
        expense.setDate(LocalDate.of(2024, 5, 2))
        expense.setComment("Зерно")
        expense.setAmount("1 250,50")
        expense.addFile("check.pdf", 3, "application/pdf", byteArrayOf(1, 2, 3))
        expense.submitAndWait()

        val cashflow = container.cashflowService()
        val day = { d: String -> runBlocking { cashflow.listTransactions(1, filter = TransactionFilter(dateFrom = d, dateTo = d)) }.items }
        // The new expense must be the only transaction on 2024-05-02 for single() to find it.
        val created = day("2024-05-02").single()
        assertEquals(0, created.amount.compareTo(BigDecimal("1250.50")))
        // acc-cash is never selected here, so it comes from the form's default account.
        assertEquals(
            listOf("acc-cash", "cat-food", "sub-coffee", "prj-hall", "sp-morning", "cp-coffee", "Зерно", 1),
            listOf(created.accountId, created.categoryId, created.subcategoryId, created.projectId, created.subprojectId, created.counterpartyId, created.comment, created.attachmentCount),
        )
        assertEquals("check.pdf", runBlocking { container.attachmentService().listAttachments(created.id) }.attachments.single().fileName)

        // Each form() call builds a new view model, so the income starts from a clean form.
        val income = form().first
        income.setEntryKind(EntryKind.INCOME)
        income.setDate(LocalDate.of(2024, 5, 3))
        income.setAmount("300")
        income.submitAndWait()
        val transfer = form().first
        // The transfer takes 9000 from acc-cash and puts 100 into acc-usd.
        transfer.setEntryKind(EntryKind.TRANSFER)
        transfer.selectToAccount("acc-usd")
        transfer.setDate(LocalDate.of(2024, 5, 3))
        transfer.setAmount("9000")
        transfer.setToAmount("100")
        transfer.submitAndWait()
        val next = day("2024-05-03")
        // The income and the transfer both fall on 2024-05-03 and are told apart by isTransfer.
        assertEquals(TransactionType.INCOME, next.single { !it.isTransfer }.type)
        assertEquals(listOf("acc-cash", "acc-usd"), next.single { it.isTransfer }.transfer!!.let { listOf(it.fromAccount?.id, it.toAccount?.id) })
    }

    @Test
    fun editSavesTheChangedAmount() {
        val tx = runBlocking { liveContainer(server).cashflowService().listTransactions(1, filter = TransactionFilter(counterpartyId = "cp-coffee")) }.items.first()
        val (edit, _) = form(tx)
        edit.setAmount("99")
        edit.submitAndWait()
        // updated holds the transaction the edit returned; every field checked apart from the
        // amount must match the original.
        val updated = edit.state.value.updated!!
        assertEquals(0, updated.amount.compareTo(BigDecimal(99)))
        assertEquals(listOf(tx.date, tx.categoryId, tx.subcategoryId, tx.counterpartyId, tx.comment),
            listOf(updated.date, updated.categoryId, updated.subcategoryId, updated.counterpartyId, updated.comment))
    }

    @Test
    fun emptyAmountIsRefusedByTheSheet() {
        val (vm, container) = form()
        rule.setContent { CompositionLocalProvider(LocalAppContainer provides container) { CreateTransactionSheet(vm, true, {}, {}) } }
        // With the amount empty the save button is disabled; setting 100 on the view model enables
        // it.
        rule.onNodeWithText("Сохранить проводку").performScrollTo().assertIsNotEnabled()
        vm.setAmount("100")
        rule.onNodeWithText("Сохранить проводку").performScrollTo().assertIsEnabled()
    }
}
