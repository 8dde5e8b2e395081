package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pro.lornefen.app.core.theme.fmRed

/**
 * The RowScope receiver matches button content slots, so these labels can be passed in directly.
 */
private val okButtonText: @Composable RowScope.() -> Unit = { Text("Ок") }
private val editButtonText: @Composable RowScope.() -> Unit = { Text("Редактировать") }
private val transferButtonText: @Composable RowScope.() -> Unit = { Text("Сделать переводом") }
/**
 * Only this label is tinted fmRed.
 */
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Удалить", color = fmRed) }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }
/**
 * Without a RowScope receiver, this fits non-button slots.
 */
private val deleteConfirmText: @Composable () -> Unit = { Text("Удалить проводку?") }
