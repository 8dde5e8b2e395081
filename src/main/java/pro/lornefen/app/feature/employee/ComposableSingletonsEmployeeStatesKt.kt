package pro.lornefen.app.feature.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Общие composable-лямбды состояний экрана сотрудника. */
internal object `ComposableSingletons$EmployeeStatesKt` {
    /** Содержимое кнопки «Повторить». */
    internal val `lambda$-327003145`: @Composable RowScope.() -> Unit = { Text("Повторить") }
}
