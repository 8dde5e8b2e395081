/*
 * Checks computeUpdateStatus, which compares the installed version code with the server's
 * AndroidVersionInfo, and shouldShowMandatoryUpdateScreen, which decides when the blocking screen
 * appears.
 */
package pro.lornefen.app.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.data.model.update.AndroidVersionInfo

@RunWith(RobolectricTestRunner::class)
class UpdateStatusTest {
    private fun info(code: Int, min: Int = 0) = AndroidVersionInfo(code, "0.$code", "http://localhost/app.apk", "00", minSupportedVersionCode = min)

    @Test
    fun statusIsUpToDateOptionalOrMandatoryAndOnlyMandatoryOutsideKioskBlocks() {
        // Equal codes give UpToDate even though min 9 is above the installed 7.
        assertEquals(UpdateStatus.UpToDate, computeUpdateStatus(7, info(7, min = 9)))
        val optional = computeUpdateStatus(7, info(8, min = 7))
        assertEquals(UpdateStatus.Available(info(8, min = 7), mandatory = false), optional)
        // Installed 7 below min 8 makes it mandatory; above, min 7 equals the installed code and
        // the update stays optional.
        val mandatory = computeUpdateStatus(7, info(9, min = 8))
        assertEquals(UpdateStatus.Available(info(9, min = 8), mandatory = true), mandatory)

        assertTrue(shouldShowMandatoryUpdateScreen(mandatory, isKiosk = false))
        // In kiosk mode a mandatory status does not block, and optional or null statuses never do.
        assertFalse(shouldShowMandatoryUpdateScreen(mandatory, isKiosk = true))
        assertFalse(shouldShowMandatoryUpdateScreen(optional, isKiosk = false))
        assertFalse(shouldShowMandatoryUpdateScreen(null, isKiosk = false))
    }
}
