/*
 * Shows a camera preview and decodes QR codes from its frames, or a message with one action when
 * the camera cannot be used. Permission state comes from a check made on first composition and
 * again on every resume, plus the result of the system request. A camera failure switches to the
 * error message, and Retry puts CameraPreview back into composition, which binds the camera again.
 * Frames are analyzed on a single background thread, and decoded text is posted back to the main
 * thread.
 */
package pro.lornefen.app.feature.kiosk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

// Подписи кнопок экрана сканера.

internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Разрешить") }
internal val openSettingsLabel: @Composable RowScope.() -> Unit = { Text("Открыть настройки") }
internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

/**
 * Камера с разбором QR-кодов: каждый распознанный текст уходит в [onScanned] (тот же код может
 * прийти с каждым кадром). Без разрешения камеры — запрос, а после окончательного отказа — переход
 * в настройки приложения. Сбой камеры уходит в [onCameraError] и показывает «Повторить».
 */
@Composable
fun KioskScannerScreen(
    onScanned: (String) -> Unit,
    onCameraError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A local function, so every call rereads the permission; it runs on first composition and on
    // every ON_RESUME.
    fun granted() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    var hasPermission by remember { mutableStateOf(granted()) }
    // asked is set only after the system dialog returns. It separates "never asked" from "refused
    // for good", because the rationale check is false in both cases.
    var asked by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    // A grant switches the when below straight to the camera, with no recomposition of the parent
    // needed.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
        asked = true
    }

    // Back from the app's settings the permission may have been granted there.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasPermission = granted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        when {
            // Branch order matters: a missing permission is checked before a pending camera error,
            // so a revoked permission always shows the request first.
            !hasPermission -> {
                // After a refusal without a rationale the system no longer asks: only the settings
                // can grant it.
                val deniedForGood = asked && activity != null &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                // Example: on the first visit asked is false, which gives "Allow". After a refusal
                // where the rationale check is true, "Allow" stays. Once asked is true and the
                // rationale check is false, the settings button appears.
                ScannerMessage("Нужен доступ к камере, чтобы считывать QR-коды") {
                    if (deniedForGood) {
                        Button(
                            onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ),
                                )
                            },
                            content = openSettingsLabel,
                        )
                    } else {
                        Button(onClick = { launcher.launch(Manifest.permission.CAMERA) }, content = allowLabel)
                    }
                }
            }
            // Retry clears the error, so the when falls through to CameraPreview again; its new
            // LaunchedEffect binds the camera from scratch.
            cameraError != null -> ScannerMessage("Камера недоступна") {
                Button(onClick = { cameraError = null }, content = retryLabel)
            }
            else -> CameraPreview(
                onScanned = onScanned,
                onError = {
                    cameraError = it
                    onCameraError(it)
                },
            )
        }
    }
}

/**
 * White centered text with one action under it; used by both the permission branch and the
 * camera-error branch.
 */
@Composable
private fun ScannerMessage(text: String, action: @Composable () -> Unit) {
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        action()
    }
}

/** Превью камеры (фронтальной, если есть) и анализ кадров на отдельном потоке. */
@Composable
private fun CameraPreview(onScanned: (String) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect below runs for as long as the camera is bound. Reading the callbacks through
    // rememberUpdatedState lets it call the latest ones without rebinding when the parent passes
    // new lambdas.
    val currentOnScanned by rememberUpdatedState(onScanned)
    val currentOnError by rememberUpdatedState(onError)
    // Remembered so the AndroidView and the Preview use case share one surface provider across
    // recompositions.
    val previewView = remember { PreviewView(context) }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())

    // CameraX binds on the main thread only, wherever the provider's future completes.
    LaunchedEffect(lifecycleOwner) {
        withContext(Dispatchers.Main.immediate) {
            // A new single-thread executor per binding, shut down in the outer finally whether
            // binding succeeds, fails or is cancelled. One thread also means the shared
            // QRCodeReader never decodes two frames at once.
            val analyzerExecutor = Executors.newSingleThreadExecutor()
            // Decoded text is posted here, so onScanned always runs on the main thread.
            val mainExecutor = ContextCompat.getMainExecutor(context)
            try {
                val provider = ProcessCameraProvider.awaitInstance(context)
                val selector = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                val reader = QRCodeReader()
                analysis.setAnalyzer(analyzerExecutor) { image ->
                    decodeQr(reader, image)?.let { text -> mainExecutor.execute { currentOnScanned(text) } }
                    // Closed after every frame, whether or not a code was found; ImageAnalysis
                    // delivers no new frame until the current one is closed.
                    image.close()
                }
                // Clears use cases left from an earlier binding on the process-wide provider
                // before binding this preview and analysis.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                try {
                    // Suspends until the effect is cancelled, either when the preview leaves
                    // composition or when the lifecycle owner changes; the finally then unbinds
                    // the camera.
                    awaitCancellation()
                } finally {
                    provider.unbindAll()
                }
            } catch (c: CancellationException) {
                // Rethrown so that normal cancellation is not reported as a camera error.
                throw c
            } catch (e: Exception) {
                // Falls back to the exception's class name when there is no message. onError both
                // shows Retry and passes the text to onCameraError.
                currentOnError(e.message ?: e.javaClass.simpleName)
            } finally {
                analyzerExecutor.shutdown()
            }
        }
    }
}

/** QR-код из яркостной плоскости кадра; null, если кода в кадре нет. */
private fun decodeQr(reader: QRCodeReader, image: ImageProxy): String? {
    // Only the first plane, the luminance plane of the YUV frame, is read; the QR reader needs no
    // colour data.
    val plane = image.planes[0]
    // Copies the remaining bytes, which advances the buffer's position, so each frame's plane is
    // read once here.
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // rowStride is the data width and image.width the crop width, so padding at the end of each
    // row is skipped. For example, width 640 with rowStride 704 uses 640 of every 704 bytes per
    // row.
    val source = PlanarYUVLuminanceSource(
        bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
    )
    return try {
        // HybridBinarizer converts the luminance to black and white using local thresholds before
        // the reader searches for a code.
        reader.decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    } finally {
        // Reset after every attempt, so the reused reader starts each frame with no state left
        // from the previous one.
        reader.reset()
    }
}
