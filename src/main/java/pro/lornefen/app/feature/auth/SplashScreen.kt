/*
 * Draws only the shared gradient background, with empty content.
 */
package pro.lornefen.app.feature.auth

import androidx.compose.runtime.Composable

import pro.lornefen.app.core.theme.GradientBackground

@Composable
fun SplashScreen() {
    GradientBackground {}
}
