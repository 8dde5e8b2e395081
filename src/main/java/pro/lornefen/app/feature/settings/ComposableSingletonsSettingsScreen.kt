package pro.lornefen.app.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreen {
  /**
   * These are fixed values, so every use gets the same lambda instance.
   */
  internal val lambda2120026929: @Composable RowScope.() -> Unit = @Composable {
    Text("Проверить")
  }

  internal val lambdaNeg837177273: @Composable RowScope.() -> Unit = @Composable {
    Text("Выйти")
  }
}
