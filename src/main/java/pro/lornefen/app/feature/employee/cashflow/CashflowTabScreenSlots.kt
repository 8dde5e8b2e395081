package pro.lornefen.app.feature.employee.cashflow

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import pro.lornefen.app.R
import pro.lornefen.app.core.theme.fmTextSecondary

/** Иконка «Добавить проводку». */
internal val addIconContent: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_add),
        contentDescription = "Добавить проводку"
    )
}

/** Пустое состояние списка проводок. */
internal val emptyStateContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Проводки",
        style = MaterialTheme.typography.titleLarge
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Добавляйте доходы и расходы по кассе — нажмите «+» внизу экрана.",
        color = fmTextSecondary,
        style = MaterialTheme.typography.bodyLarge
    )
}
