package pro.lornefen.app.core.update

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OkHttpApkDownloaderTest {
    @Test
    fun wrongHashThrowsReadableErrorDeletesTempAndKeepsDestination() {
        val dir = Files.createTempDirectory("apk").toFile()
        val destination = File(dir, "lornefen-8.apk").apply { writeText("old apk") }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("new apk"))
            val e = assertThrows(IOException::class.java) {
                runBlocking {
                    OkHttpApkDownloader().download(server.url("/app.apk").toString(), destination, "00".repeat(32)) {}
                }
            }
            assertEquals("Файл обновления повреждён: контрольная сумма не совпала", e.message)
        }
        assertEquals("old apk", destination.readText())
        assertEquals(listOf("lornefen-8.apk"), dir.list()!!.toList())
    }
}
