/*
 * Runs AttachmentsViewModel for tx-3 against the StubServer through a signed-in live container:
 * upload a file, open it as a local file, then delete it only after a request and a confirmation.
 */
package pro.lornefen.app.feature.cashflow.attachments

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.feature.cashflow.awaitMain
import pro.lornefen.app.feature.cashflow.build
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachmentsViewModelTest {
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun addsOpensAndDeletesAfterConfirmation() {
        val container = liveContainer(server)
        // build creates the view model from the app's factory in a fresh ViewModelStore.
        val vm = build<AttachmentsViewModel>(AttachmentsViewModel.factory(container, "tx-3"))
        vm.addFile("note.txt", 5, "text/plain", "hello".toByteArray())
        // The upload answers on the main looper, and awaitMain drives it until the item appears.
        awaitMain { vm.state.value.items.isNotEmpty() }
        val item = vm.state.value.items.single()

        vm.open(item)
        awaitMain { vm.state.value.opened != null }
        assertEquals("hello", vm.state.value.opened!!.file.readText())

        // Confirming with no delete requested leaves the list unchanged.
        vm.confirmDelete()
        assertEquals(listOf(item), vm.state.value.items)
        vm.requestDelete(item.id)
        vm.confirmDelete()
        // Waits for an empty list and a cleared busyId, then asks the server directly that the
        // transaction has no attachments left.
        awaitMain { vm.state.value.items.isEmpty() && vm.state.value.busyId == null }
        assertTrue(runBlocking { container.attachmentService().listAttachments("tx-3") }.attachments.isEmpty())
    }
}
