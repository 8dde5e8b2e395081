/*
 * Drives the transaction actions sheet in Compose against the stub server. It clicks delete,
 * confirms in the dialog, waits for the delete callback and then checks that the server no longer
 * lists the transaction. The app container is handed in through LocalAppContainer so the sheet can
 * reach the services.
 */
package pro.lornefen.app.feature.cashflow.feed

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.feature.cashflow.awaitFrames
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.app.feature.cashflow.ownerPerms
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransactionActionsSheetTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun deletesAfterConfirmation() {
        val container = liveContainer(server)
        val cashflow = container.cashflowService()
        // A non-transfer entry is picked, so the delete path runs on an ordinary transaction.
        val tx = runBlocking { cashflow.listTransactions(1) }.items.first { !it.isTransfer }
        var deleted = false
        rule.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                // The third callback is the one the test treats as the delete signal; the other
                // three do nothing.
                TransactionActionsSheet(tx, ownerPerms, {}, {}, { deleted = true }, {})
            }
        }
        // performScrollTo brings the button into view before the click, in case the sheet is
        // taller than the screen.
        rule.onNodeWithText("Удалить").performScrollTo().performClick()
        rule.onNodeWithText("Удалить операцию?").assertExists()
        // Once the dialog is open, two nodes read "Удалить": the sheet button and the confirm
        // button. The last one is taken as the confirm.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        rule.awaitFrames { deleted }
        // Reads page 1 with a limit of 100 and expects no item with the deleted id.
        assertTrue(runBlocking { cashflow.listTransactions(1, 100) }.items.none { it.id == tx.id })
    }
}
