package pro.lornefen.app.feature.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content for the update and later actions, built in RowScope.
 */
private val updateButtonLambda: @Composable RowScope.() -> Unit = { Text("Обновить") }

private val laterButtonLambda: @Composable RowScope.() -> Unit = { Text("Позже") }
