/*
 * Checks the server for a newer app version, downloads its APK, and publishes every step as an
 * UpdateState flow for the overlay to render. A check runs at creation, on checkNow, and on
 * onForeground once enough time has passed since the last one started. Calling download only works
 * after a check has produced an Available status. The finished file is emitted on installRequests
 * for a collector to install, while the factory supplies the real service, downloader and
 * installed version code.
 */
package pro.lornefen.app.feature.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.BuildConfig
import pro.lornefen.app.core.update.ApkDownloader
import pro.lornefen.app.core.update.OkHttpApkDownloader
import pro.lornefen.app.core.update.computeUpdateStatus
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.service.UpdateService

/** Состояние проверки и скачивания обновлений. */
class UpdateViewModel(
    private val updateService: UpdateService,
    private val installedVersionCode: Int,
    private val downloader: ApkDownloader,
    private val downloadDir: File,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val foregroundRecheckMs: Long = FOREGROUND_RECHECK_MS,
) : ViewModel() {

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state

    /** Готовый к установке файл APK эмитится во Flow. */
    private val _installRequests = MutableSharedFlow<File>(extraBufferCapacity = 1)
    // One extra buffer slot lets tryEmit succeed without suspending. With no replay, a file
    // emitted while nothing is collecting is not kept for later collectors.
    val installRequests: SharedFlow<File> = _installRequests

    /** Момент старта последней проверки (по nowMs) либо null, если проверки ещё не было. */
    private var lastCheckStartedMs: Long? = null

    // Starting a check here sets lastCheckStartedMs before any onForeground call.
    init {
        checkNow()
    }

    fun checkNow() {
        // Only one check runs at a time; a call made during a check is dropped, not queued.
        if (_state.value.checking) return
        // The time is taken at the start, so the recheck window counts from there even if the
        // check fails.
        lastCheckStartedMs = nowMs()
        _state.update { it.copy(checking = true, error = null) }
        viewModelScope.launch {
            try {
                val info = updateService.checkVersion()
                _state.update {
                    it.copy(
                        checking = false,
                        status = computeUpdateStatus(installedVersionCode, info),
                    )
                }
            } catch (e: Exception) {
                // Only checking and error change, so a status from an earlier successful check
                // stays visible.
                _state.update { it.copy(checking = false, error = e.message ?: "Не удалось проверить обновление") }
            }
        }
    }

    /** Вызывается при возврате приложения на передний план: перепроверка не чаще раза в foregroundRecheckMs. */
    fun onForeground() {
        val lastCheck = lastCheckStartedMs
        // With the default 600000 ms, a check started at 1000 is repeated for a call at 601000 but
        // not at 600999. checkNow may still skip it if a check is running.
        if (lastCheck == null || nowMs() - lastCheck >= foregroundRecheckMs) {
            checkNow()
        }
    }

    /** Пользователь закрыл опциональный диалог, больше не показывать для этой версии. */
    fun dismissOptional() {
        // With no Available status this stores null, which dismisses nothing.
        _state.update { it.copy(dismissedVersionCode = it.updateInfo?.versionCode) }
    }

    /** Скачивает APK в downloadDir с ожидаемым SHA-256 и эмитит готовый файл для установки. */
    fun download() {
        // Without update info this silently does nothing, as does a second call during a download.
        val info = _state.value.updateInfo ?: return
        if (_state.value.downloading) return
        _state.update { it.copy(downloading = true, progress = 0f, error = null) }
        viewModelScope.launch {
            try {
                // The file name is keyed by versionCode, for example lornefen-8.apk.
                val destination = File(downloadDir, "lornefen-${info.versionCode}.apk")
                // The expected hash is passed on to the downloader, and each reported fraction is
                // written straight into the state.
                val file = downloader.download(
                    url = info.apkUrl,
                    destination = destination,
                    expectedSha256 = info.sha256,
                    onProgress = { fraction -> _state.update { it.copy(progress = fraction) } },
                )
                // The downloading flag is cleared before the file is emitted.
                _state.update { it.copy(downloading = false) }
                _installRequests.tryEmit(file)
            } catch (e: Exception) {
                // On failure no file is emitted, and the button returns with the error below it.
                _state.update {
                    it.copy(downloading = false, error = e.message ?: "Ошибка загрузки")
                }
            }
        }
    }

    companion object {
        /** Минимальный интервал перепроверки при переходе на передний план. */
        const val FOREGROUND_RECHECK_MS = 10L * 60 * 1000

        fun factory(container: AppContainer, downloadDir: File): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // nowMs and foregroundRecheckMs keep their defaults here.
                    UpdateViewModel(
                        updateService = container.updateService(),
                        installedVersionCode = BuildConfig.VERSION_CODE,
                        downloader = OkHttpApkDownloader(),
                        downloadDir = downloadDir,
                    )
                }
            }
    }
}
