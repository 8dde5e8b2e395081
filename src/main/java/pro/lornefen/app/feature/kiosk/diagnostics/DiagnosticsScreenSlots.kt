/*
 * Holds Compose content lambdas with fixed Russian captions for a diagnostics screen: a back
 * chevron icon, two labels and two section headers. Each is stored once as a value, so callers
 * pass it into a slot rather than writing the content inline.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import pro.lornefen.app.R

/* ================= COMPOSABLES ================= */

internal val backIcon:
    @Composable
    () -> Unit =
    {
        Icon(
            painter =
                painterResource(R.drawable.ic_chevron_left),
            contentDescription = "Назад")
    }

/**
 * The RowScope receiver matches the content slot of Material buttons, so this lambda can be passed
 * straight in as a button's content.
 */
internal val sendReportLabel:
    @Composable
    RowScope.() -> Unit =
    {
        Text("Отправить отчёт")
    }

internal val resolvedLabel:
    @Composable
    RowScope.() -> Unit =
    {
        Text("Разобрано")
    }

/**
 * The LazyItemScope receiver fits a lazy list item's content, and titleMedium is read from the
 * current theme when composed.
 */
internal val attentionHeader:
    @Composable
    LazyItemScope.() -> Unit =
    {
        Text(
            text = "Требуют внимания",
            style =
                MaterialTheme.typography.titleMedium
        )
    }

/**
 * Uses the same style as attentionHeader, so the two section headings match.
 */
internal val recentEventsHeader:
    @Composable
    LazyItemScope.() -> Unit =
    {
        Text(
            text = "Последние события",
            style =
                MaterialTheme.typography.titleMedium
        )
    }
