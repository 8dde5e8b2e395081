/*
 * Hosts the Compose UI for the app: the app container is made available through a composition
 * local, and the session and update view models are created from it. Downloaded APKs emitted on
 * the update view model's installRequests flow are installed right away if the app may install
 * unknown apps. Otherwise the file waits in pendingInstall while the system permission screen is
 * open, and the launcher callback either resumes the install or drops it. Whenever the whole
 * process comes back to the foreground, both view models are told to refresh.
 */
package pro.lornefen.app

import android.content.ActivityNotFoundException
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import pro.lornefen.app.core.theme.LorneFenTheme
import pro.lornefen.app.core.update.canInstallUnknownApps
import pro.lornefen.app.core.update.installApk
import pro.lornefen.app.core.update.unknownAppSourcesSettingsIntent
import pro.lornefen.app.feature.RootApp
import pro.lornefen.app.feature.update.UpdateViewModel
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.SessionViewModel

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent bars let content draw behind the status and navigation bars, and the light
        // style keeps the system icons dark.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )

            // Set in LorneFenApp.onCreate, which always runs before any activity is created.
            val container = (application as LorneFenApp).container

        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                LorneFenTheme {
                    // viewModel scopes the instance to this activity, so recompositions and
                    // configuration changes reuse the same SessionViewModel instead of calling the
                    // factory again.
                    val sessionViewModel = viewModel<SessionViewModel>(
                        factory = SessionViewModel.factory(container),
                    )
                    // The update factory receives the container plus a downloads folder inside
                    // filesDir, the app's private internal storage.
                    val updateViewModel = viewModel<UpdateViewModel>(
                        factory = UpdateViewModel.factory(
                            container,
                            File(filesDir, "downloads"),
                        ),
                    )
                    val context = LocalContext.current

                    // APK, что ждёт системного разрешения «Установка из неизвестных источников».
                    val pendingInstall = remember { mutableStateOf<File?>(null) }

                    // Keyed on context, so the lambda is rebuilt only when the context changes. A
                    // missing installer activity ends in a toast instead of an uncaught exception.
                    val runInstall: (File) -> Unit = remember(context) {
                        { file ->
                            try {
                                installApk(context, file)
                            } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Не удалось открыть установщик", Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    // Экран разрешений вернул управление. Установку запускаем только если
                    // разрешение реально выдано.
                    val unknownSourcesLauncher = rememberLauncherForActivityResult(
                        contract = ActivityResultContracts.StartActivityForResult(),
                    ) {
                        // Clearing the pending file before anything else means a later callback
                        // finds null and returns, so one APK is never installed twice from this
                        // path.
                        val file = pendingInstall.value
                        pendingInstall.value = null
                        if (file == null) return@rememberLauncherForActivityResult
                        // The activity result code is not read. The permission is queried again,
                        // so leaving settings with Back still installs if the user turned the
                        // switch on.
                        if (canInstallUnknownApps(context)) {
                            runInstall(file)
                        } else {
                        Toast.makeText(context, "Без разрешения обновление установить нельзя", Toast.LENGTH_LONG).show()
                        }
                    }

                    // Keyed on Unit, so a single collector starts with the composition and keeps
                    // running until it leaves. Files are handled one at a time in the order they
                    // are emitted.
                    LaunchedEffect(Unit) {
                        updateViewModel.installRequests.collect { file ->
                            if (canInstallUnknownApps(context)) {
                                runInstall(file)
                            } else {
                                // Помним APK и ведём пользователя разрешить установку —
                                // запуск установщика продолжится в колбэке лончера выше.
                                pendingInstall.value = file
                        Toast.makeText(context, "Разрешите установку из LorneFen, затем вернитесь — обновление продолжится", Toast.LENGTH_LONG).show()
                                try {
                                    unknownSourcesLauncher.launch(unknownAppSourcesSettingsIntent(context))
                                } catch (e: ActivityNotFoundException) {
                                    // Не нашли экран разрешений — не теряем обновление, пробуем штатную установку.
                                    pendingInstall.value = null
                                    runInstall(file)
                                }
                            }
                        }
                    }

                    // Watches the process lifecycle rather than the activity's, so rotation or
                    // recreating the activity does not trigger a refresh. The observer still gets
                    // a catch-up ON_START when it is registered while the app is already started.
                    LifecycleEventEffect(Lifecycle.Event.ON_START, ProcessLifecycleOwner.get()) {
                        updateViewModel.onForeground()
                        sessionViewModel.onForeground()
                    }

                    // Both view models are passed down, so the screens share the same instances
                    // whose install and foreground handling is wired above.
                    RootApp(sessionViewModel, updateViewModel)
                }
            }
        }
    }
}
