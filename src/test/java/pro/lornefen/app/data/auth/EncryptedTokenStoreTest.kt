/*
 * Checks that EncryptedTokenStore keeps access token, refresh token and organization id across new
 * instances on the same Context, and that clear removes them.
 */
package pro.lornefen.app.data.auth

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedTokenStoreTest {
    @Test
    fun tokensSurviveReopeningAndClear() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A fresh instance reads the values back, so they live in storage, not in the object.
        EncryptedTokenStore(context).apply { accessToken = "a1"; refreshToken = "r1"; organizationId = "org" }
        val reopened = EncryptedTokenStore(context)
        assertEquals(listOf("a1", "r1", "org"), listOf(reopened.accessToken, reopened.refreshToken, reopened.organizationId))
        reopened.clear()
        assertNull(EncryptedTokenStore(context).accessToken)
    }
}
