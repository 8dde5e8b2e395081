/*
 * Checks that TransactionFilter drops invalid or blank values from its query map, active count and
 * emptiness check.
 */
package pro.lornefen.app.data.model.cashflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionFilterTest {
    @Test
    fun queryMapKeepsOnlyValidValues() {
        // The transfer type, blank categoryId and impossible date are dropped, leaving only
        // accountId and dateTo.
        val filter = TransactionFilter(type = "transfer", accountId = "acc-1", categoryId = " ", dateFrom = "2024-02-30", dateTo = "2024-03-01")
        assertEquals(mapOf("accountId" to "acc-1", "dateTo" to "2024-03-01"), filter.toQueryMap())
        assertEquals(2, filter.getActiveCount())
        assertTrue(TransactionFilter(type = "other", counterpartyId = "").isEmpty())
    }
}
