/*
 * Composes UpdateOverlay from a real UpdateViewModel whose UpdateService returns a fixed
 * AndroidVersionInfo, with the installed version set to 7. Compose state changes the login or
 * kiosk flag after composition to show when each dialog appears. An optional update waits for
 * showOptional and goes away when dismissed; a mandatory one shows on any screen except the kiosk.
 */
package pro.lornefen.app.feature.update

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.core.update.OkHttpApkDownloader
import pro.lornefen.app.data.model.update.AndroidVersionInfo
import pro.lornefen.app.data.service.UpdateService

@RunWith(RobolectricTestRunner::class)
class UpdateOverlayTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * installedVersionCode 7 is below each published version used here, so both tests find an
     * update; no test in this file clicks to download.
     */
    private fun viewModel(info: AndroidVersionInfo) = UpdateViewModel(
        updateService = object : UpdateService {
            override suspend fun checkVersion() = info
        },
        installedVersionCode = 7,
        downloader = OkHttpApkDownloader(),
        downloadDir = Files.createTempDirectory("downloads").toFile(),
    )

    @Test
    fun optionalDialogShowsAfterLoginAndLaterClosesIt() {
        val vm = viewModel(AndroidVersionInfo(8, "0.7.0", "http://localhost/app.apk", "00"))
        // Held in Compose state, so changing it recomposes the overlay with the new flag.
        var loggedIn by mutableStateOf(false)
        compose.setContent {
            val state by vm.state.collectAsState()
            UpdateOverlay(state = state, showOptional = loggedIn, onUpdate = vm::download, onDismiss = vm::dismissOptional)
        }
        compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
        loggedIn = true
        compose.onNodeWithText("Доступно обновление").assertExists()
        // Dismissal goes through dismissOptional, so the dialog disappears because the view
        // model's state changed.
        compose.onNodeWithText("Позже").performClick()
        compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
    }

    @Test
    fun mandatoryUpdateBlocksEveryScreenButTheKiosk() {
        // minSupportedVersionCode 8 is above the installed 7, which makes version 9 mandatory.
        val vm = viewModel(AndroidVersionInfo(9, "0.8.0", "http://localhost/app.apk", "00", minSupportedVersionCode = 8))
        var kiosk by mutableStateOf(false)
        compose.setContent {
            val state by vm.state.collectAsState()
            UpdateOverlay(state = state, showOptional = false, isKiosk = kiosk, onUpdate = vm::download, onDismiss = vm::dismissOptional)
        }
        compose.onNodeWithText("Требуется обновление").assertExists()
        compose.onNodeWithText("Обновить").assertExists()
        // Switching to the kiosk hides the mandatory dialog even though the update is still
        // required.
        kiosk = true
        compose.onNodeWithText("Требуется обновление").assertDoesNotExist()
    }
}
