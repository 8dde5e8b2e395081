package pro.lornefen.app.navigation

import androidx.compose.runtime.staticCompositionLocalOf
import pro.lornefen.app.data.di.AppContainer

/** The app's [AppContainer], provided by MainActivity around the whole UI. */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> { error("LocalAppContainer is not provided") }
