package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign

import pro.lornefen.app.core.theme.fmRed

/** «0» по центру строки. */
internal val zeroText: @Composable () -> Unit = {
    Text("0", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

/** `Text(text = "Комментарий")`. */
internal val commentLabel: @Composable () -> Unit = {
    Text(text = "Комментарий")
}

/** `Text(text = "Дата")`. */
internal val dateLabel: @Composable () -> Unit = {
    Text(text = "Дата")
}

/** `Text(text = "Ок")` для TextButton. */
internal val okText: @Composable RowScope.() -> Unit = {
    Text(text = "Ок")
}

/** `Text(text = "Отмена")` для TextButton. */
internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
}

/** `Text(text = "Прикрепить файл")` для TextButton. */
internal val attachFileText: @Composable RowScope.() -> Unit = {
    Text(text = "Прикрепить файл")
}

/** «✕» для удаления прикреплённого файла. */
internal val removeFileText: @Composable () -> Unit = {
    Text(
        "✕",
        modifier = Modifier.clearAndSetSemantics { contentDescription = "Удалить файл" },
        color = fmRed
    )
}

/** «— не выбрано —». */
internal val notSelectedText: @Composable () -> Unit = {
    Text("— не выбрано —")
}
