/*
 * Checks UpdateViewModel's check, download and dismissal behaviour. Two tests build it the way the
 * app does, from the application's container pointed at a stub or mock server through
 * lornefen.baseUrl, and wait on the main looper until the first check ends. A download either
 * hands installRequests a file whose SHA-256 matches the published hash, or reports a checksum
 * error and leaves an existing file untouched. The third test injects a service that publishes
 * version 8 then 9, plus a fake clock, to check that Later is remembered per version and that
 * returning to the foreground rechecks only after ten minutes.
 */
package pro.lornefen.app.feature.update

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.core.update.OkHttpApkDownloader
import pro.lornefen.app.core.update.UpdateStatus
import pro.lornefen.app.data.model.update.AndroidVersionInfo
import pro.lornefen.app.data.service.UpdateService
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {
    private val dir = Files.createTempDirectory("downloads").toFile()

    /**
     * Produces lowercase hex with two digits per byte, for comparison with the published sha256
     * string.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @After
    fun clearBaseUrl() {
        System.clearProperty("lornefen.baseUrl")
    }

    /** The app's own path: its AppContainer (live API) → UpdateService → UpdateViewModel with OkHttpApkDownloader. */
    private fun appViewModel(baseUrl: String): UpdateViewModel {
        System.setProperty("lornefen.baseUrl", baseUrl)
        val container = ApplicationProvider.getApplicationContext<LorneFenApp>().container
        // ViewModelProvider with the container's factory follows the same construction path the
        // app uses.
        val vm = ViewModelProvider(ViewModelStore(), UpdateViewModel.factory(container, dir))[UpdateViewModel::class.java]
        // The view model is returned only after its first check has finished.
        awaitState(vm) { !it.checking }
        return vm
    }

    private fun awaitState(vm: UpdateViewModel, done: (UpdateState) -> Boolean): UpdateState {
        // 200 rounds with a 25 ms sleep give the network threads about 5 s in total.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value)) return vm.state.value
            Thread.sleep(25)
        }
        throw AssertionError("state not reached: ${vm.state.value}")
    }

    @Test
    fun checkThenDownloadHandsTheVerifiedApkToInstall() = StubServer.start(port = 0).use { server ->
        val vm = appViewModel(server.baseUrl)
        val status = vm.state.value.status as UpdateStatus.Available
        assertEquals(8 to false, status.info.versionCode to status.mandatory)
        assertTrue(vm.state.value.showOptionalDialog)

        var installed: File? = null
        // The collector starts before download() is called, so it is already waiting when the file
        // is emitted.
        CoroutineScope(Dispatchers.Unconfined).launch { installed = vm.installRequests.first() }
        vm.download()
        val done = awaitState(vm) { !it.downloading }
        assertEquals(1f, done.progress)
        assertEquals(null, done.error)
        // The file is named after the version code and written into the given directory.
        assertEquals(File(dir, "lornefen-8.apk"), installed)
        assertEquals(status.info.sha256, sha256(installed!!.readBytes()))
    }

    @Test
    fun wrongHashShowsTheErrorAndKeepsTheFileAsItWas() = MockWebServer().use { server ->
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/app/android/version") MockResponse().setBody(
                    """{"success":true,"data":{"versionCode":8,"versionName":"0.7.0","apkUrl":"${server.url("/app.apk")}","sha256":"${"0".repeat(64)}"}}""",
                ) else MockResponse().setBody("tampered apk")
        }
        val vm = appViewModel(server.url("/").toString())
        // A file from earlier already sits at the target name, to show that a failed download does
        // not overwrite it.
        File(dir, "lornefen-8.apk").writeText("old")
        vm.download()
        val failed = awaitState(vm) { !it.downloading }
        // The served body's hash does not match the published one, so verification fails with this
        // message.
        assertEquals("Файл обновления повреждён: контрольная сумма не совпала", failed.error)
        assertEquals("old", File(dir, "lornefen-8.apk").readText())
        // Only the old file remains; the failed download leaves no other file in the directory.
        assertEquals(listOf("lornefen-8.apk"), dir.list()!!.toList())
    }

    @Test
    fun laterIsRememberedPerVersionAndForegroundRechecksAfterTenMinutes() {
        var now = 0L
        // Each check takes the next published version; a third check would throw, because
        // removeFirst on an empty ArrayDeque fails.
        val published = ArrayDeque(listOf(8, 9))
        val vm = UpdateViewModel(
            updateService = object : UpdateService {
                override suspend fun checkVersion() =
                    AndroidVersionInfo(published.removeFirst(), "0.x", "http://localhost/app.apk", "00")
            },
            installedVersionCode = 7,
            downloader = OkHttpApkDownloader(),
            downloadDir = dir,
            nowMs = { now },
        )
        awaitState(vm) { it.showOptionalDialog }
        vm.dismissOptional()
        assertFalse(vm.state.value.showOptionalDialog)

        // At nine minutes onForeground does not recheck, since the version stays 8 while 9 is
        // waiting in the deque.
        now = 9 * 60_000L
        vm.onForeground()
        assertEquals(8, awaitState(vm) { !it.checking }.updateInfo!!.versionCode)

        // At ten minutes the recheck runs and finds 9. Because Later applied only to 8, the dialog
        // shows again.
        now = 10 * 60_000L
        vm.onForeground()
        assertTrue(awaitState(vm) { !it.checking }.showOptionalDialog)
        assertEquals(9, vm.state.value.updateInfo!!.versionCode)
    }
}
