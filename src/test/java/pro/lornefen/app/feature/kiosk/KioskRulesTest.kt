/*
 * Checks two kiosk rules that need no server. classifyScanFailure maps each ApiError to forced
 * logout, retry, event type, title and hint, and kioskBackoffDelayMs gives the delay for each
 * retry attempt.
 */
package pro.lornefen.app.feature.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.remote.ApiError

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KioskRulesTest {
    @Test
    fun scanFailuresAreClassified() {
        assertTrue(classifyScanFailure(ApiError.Unauthorized).forcedLogout)
        // A lost connection and a server error with an HTTP_503 code are both expected to be
        // retryable.
        assertTrue(classifyScanFailure(ApiError.NetworkError).retryable)
        assertTrue(classifyScanFailure(ApiError.ServerError("boom", "HTTP_503")).retryable)
        // The code wins over the text; the text serves when the code is unknown.
        assertEquals("scan_expired", classifyScanFailure(ApiError.ServerError("Invalid signature", "QR_EXPIRED")).eventType)
        assertEquals("Смена уже закрыта", classifyScanFailure(ApiError.ServerError("Нет открытой смены", "X")).title)
        val other = classifyScanFailure(ApiError.ServerError("Что-то", "HTTP_400"))
        // A server error whose code and text match no known case falls back to scan_invalid. Its
        // server text becomes the hint, and it is not retried.
        assertEquals(listOf("scan_invalid", "Что-то", false), listOf(other.eventType, other.hint, other.retryable))
    }

    @Test
    fun backoffGrowsToTheHeartbeatInterval() {
        // Attempts one to five give 5 s, 15 s, 60 s, then 300 s twice, so the delay stays at five
        // minutes from the fourth attempt on.
        assertEquals(listOf(5_000L, 15_000L, 60_000L, 300_000L, 300_000L), (1..5).map(::kioskBackoffDelayMs))
    }
}
