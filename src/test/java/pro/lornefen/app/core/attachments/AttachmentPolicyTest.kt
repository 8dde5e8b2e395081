/*
 * Checks AttachmentPolicy.rejection, which returns null for an acceptable file and otherwise a
 * user-facing message for the count, empty, size or type limit.
 */
package pro.lornefen.app.core.attachments

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttachmentPolicyTest {
    @Test
    fun rejectsByCountSizeAndType() {
        // Exactly MAX_BYTES with a last argument of 19 passes, while 20 below is refused, so the
        // size bound is inclusive and the count caps at 20.
        assertNull(AttachmentPolicy.rejection("a.pdf", AttachmentPolicy.MAX_BYTES, "application/pdf", 19))
        assertEquals("Не больше 20 файлов на проводку", AttachmentPolicy.rejection("a.pdf", 1, "application/pdf", 20))
        assertEquals("«a.pdf»: файл пустой", AttachmentPolicy.rejection("a.pdf", 0, "application/pdf", 0))
        assertEquals("«a.pdf»: файл больше 25 МБ", AttachmentPolicy.rejection("a.pdf", AttachmentPolicy.MAX_BYTES + 1, "application/pdf", 0))
        assertEquals("«a.exe»: тип файла не поддерживается", AttachmentPolicy.rejection("a.exe", 10, "application/x-msdownload", 0))
    }
}
