/*
 * Holds ready-made composable slot lambdas for the attachments section: text labels for cancel,
 * retry, ok and delete with a RowScope receiver as Material3 button content takes, plus a remove
 * icon and a delete-confirmation title. Being vals in an object, each lambda is created once and
 * reused.
 */
package pro.lornefen.app.feature.cashflow.attachments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import pro.lornefen.app.core.theme.fmRed

internal object AttachmentsSectionSlots {
  internal val cancelText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text("Отмена")
      }
  internal val retryText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text(text = "Повторить")
      }
  internal val okText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text("Ок")
      }
  /**
   * The glyph's own text is cleared from semantics and replaced by a description, so screen
   * readers announce the action instead of the symbol.
   */
  internal val removeFileIcon: @Composable () -> Unit = 
    @Composable {
        Text(
          text = "✕",
          color = fmRed,
          modifier = Modifier.clearAndSetSemantics(
            properties = {
              contentDescription = "Удалить файл"
            }
          )
        )
      }
  internal val deleteFileTitle: @Composable () -> Unit = 
    @Composable {
        Text("Удалить файл?")
      }
  internal val deleteText: @Composable RowScope.() -> Unit = 
    @Composable {
        Text("Удалить", color = fmRed)
      }
}
