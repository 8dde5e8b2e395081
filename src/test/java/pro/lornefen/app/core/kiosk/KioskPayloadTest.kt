/*
 * Checks that parseKioskPayload accepts only a Base64 envelope whose data field holds a JSON
 * string with profile id, membership id and numeric timestamp, and keeps the raw input in the
 * result.
 */
package pro.lornefen.app.core.kiosk

import android.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KioskPayloadTest {
    /**
     * The inner JSON is embedded as an escaped JSON string, then Base64-encoded without line
     * breaks.
     */
    private fun pass(inner: String) =
        Base64.encodeToString("""{"data":${JsonPrimitive(inner)}}""".toByteArray(), Base64.NO_WRAP)

    @Test
    fun onlyAPassPayloadParses() {
        val raw = pass("""{"profileId":"p1","orgMembershipId":"m1","timestamp":1767225600}""")
        assertEquals(KioskPayload("p1", "m1", 1767225600L, raw), parseKioskPayload(raw))
        assertNull(parseKioskPayload("https://example.com/pass"))
        // A quoted timestamp here, and an empty profileId below, each make parsing return null.
        assertNull(parseKioskPayload(pass("""{"profileId":"p1","orgMembershipId":"m1","timestamp":"1767225600"}""")))
        assertNull(parseKioskPayload(pass("""{"profileId":"","orgMembershipId":"m1","timestamp":1}""")))
    }
}
