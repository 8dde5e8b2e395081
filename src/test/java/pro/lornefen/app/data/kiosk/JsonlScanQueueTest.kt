/*
 * Checks JsonlScanQueue, a file-backed queue of QueuedScan records keyed by clientEventId: order,
 * duplicate handling, attempt counting and persistence when the same file is reopened.
 */
package pro.lornefen.app.data.kiosk

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.kiosk.QueuedScan

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JsonlScanQueueTest {
    private fun scan(id: String) = QueuedScan(id, "payload-$id", "p1", 1L, "2026-01-01T00:00:00Z")

    @Test
    fun queueKeepsOrderDedupsAndSurvivesReopening() {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "scans.jsonl")
        val queue = JsonlScanQueue(file)
        queue.enqueue(scan("a"))
        queue.enqueue(scan("b"))
        // Failing a and enqueuing it again leaves a single a at the front with its attempt count
        // of 1 kept, not a duplicate at the end.
        queue.markFailed("a", "offline")
        queue.enqueue(scan("a"))

        val reopened = JsonlScanQueue(file)
        assertEquals(listOf("a", "b"), reopened.all().map { it.clientEventId })
        assertEquals(1, reopened.head()!!.attempts)
        reopened.remove("a")
        reopened.remove("b")
        // A new instance finds nothing after both removals, so removals reach the file.
        assertNull(JsonlScanQueue(file).head())
    }
}
