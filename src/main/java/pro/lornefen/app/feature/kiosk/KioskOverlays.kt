/*
 * Shows the kiosk's full-screen check-in result and its dark warning bar. OutcomeOverlay fills the
 * screen with a colour from outcomeColor and shows either OutcomeContent or a fixed "reported"
 * message. It then waits for the time given by outcomeOverlayDurationMs and calls onExpired, so
 * the caller owns removing it. KioskBanner hands its inputs to buildKioskBannerMessage and draws
 * nothing when that returns null, so the bar takes no space.
 */
package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

import pro.lornefen.app.core.theme.fmBlue
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmKioskCooldownGray
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmYellow
import pro.lornefen.app.core.util.formatWorkedMinutes

/**
 * Display times in milliseconds. Cooldown is the shortest, the other outcomes share the longest,
 * and any reported mark uses the middle value.
 */
private const val COOLDOWN_DISPLAY_MS = 3_000L
private const val OUTCOME_DISPLAY_MS = 6_000L
private const val REPORTED_DISPLAY_MS = 4_000L

/**
 * 24-hour hours and minutes, used only for the last-contact time in the banner.
 */
private val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Длительность показа полноэкранного исхода; для переданной менеджеру отметки — [REPORTED_DISPLAY_MS]. */
fun outcomeOverlayDurationMs(outcome: KioskOutcome, reported: Boolean): Long = when {
    // The reported flag is checked before the outcome type. A reported Cooldown therefore stays 4
    // 000 ms, not 3 000.
    reported -> REPORTED_DISPLAY_MS
    outcome is KioskOutcome.Cooldown -> COOLDOWN_DISPLAY_MS
    else -> OUTCOME_DISPLAY_MS
}

/**
 * A null wasOpen means the shift direction is unknown, so a neutral "already accepted" title is
 * used instead of opened or closed.
 */
private fun cooldownTitle(wasOpen: Boolean?): String = when (wasOpen) {
    true -> "Смена только что открыта"
    false -> "Смена только что закрыта"
    null -> "Отметка уже принята"
}

/**
 * Полноэкранное подтверждение отметки с цветом фона по исходу; само закрывается по таймеру.
 */
@Composable
fun OutcomeOverlay(
    outcome: KioskOutcome,
    reported: Boolean,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The effect restarts only when outcome or reported changes. The old delay is cancelled and
    // the new duration starts from zero. Recomposing with the same values leaves the running timer
    // alone.
    LaunchedEffect(outcome, reported) {
        delay(outcomeOverlayDurationMs(outcome, reported))
        onExpired()
    }

    // The colour always follows the outcome, so the reported message is drawn over the outcome's
    // colour.
    val background = outcomeColor(outcome)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // A reported mark replaces all outcome details with one fixed line.
        if (reported) {
            Text(
                text = "Записали, менеджер разберётся",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp),
            )
        } else {
            OutcomeContent(outcome)
        }
    }
}

@Composable
private fun OutcomeContent(outcome: KioskOutcome) {
    // Each branch draws a title plus optional detail lines. A null detail omits its Text, so the
    // column shrinks rather than leaving a blank line.
    when (outcome) {
        is KioskOutcome.Opened -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Смена открыта",
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            // Missing parts are dropped before joining. With role null, the line reads "name ·
            // time"; if all three are null, an empty Text is still shown.
            Text(
                text = listOf(outcome.name, outcome.role, outcome.time)
                    .filterNotNull()
                    .joinToString(" · "),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White.copy(alpha = 0.92f),
                textAlign = TextAlign.Center,
            )
        }
        is KioskOutcome.Closed -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Смена закрыта",
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            outcome.name?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White.copy(alpha = 0.92f),
                    textAlign = TextAlign.Center,
                )
            }
            // Worked minutes are formatted by formatWorkedMinutes and use the largest style, as
            // the main figure of a closed shift.
            outcome.workedMinutes?.let {
                Text(
                    text = formatWorkedMinutes(it),
                    style = MaterialTheme.typography.displayMedium,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
        }
        is KioskOutcome.Queued -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Отметка принята",
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            // The queued time is put into the sentence to show that the mark was recorded locally
            // while offline.
            Text(
                text = "Время ${outcome.time} зафиксировано · уйдёт в систему при появлении сети",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White.copy(alpha = 0.92f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
        is KioskOutcome.Rejected -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = outcome.title,
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            // The hint line appears only when the rejection carries one.
            outcome.hint?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White.copy(alpha = 0.92f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            }
        }
        is KioskOutcome.Cooldown -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = cooldownTitle(outcome.wasOpen),
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            // Same null-dropping join as for Opened, without the role.
            Text(
                text = listOf(outcome.name, outcome.time).filterNotNull().joinToString(" · "),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Уберите телефон от камеры",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.65f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * This when has no else, so adding a KioskOutcome subtype fails to compile until it gets a colour
 * here.
 */
private fun outcomeColor(outcome: KioskOutcome): Color = when (outcome) {
    is KioskOutcome.Opened -> fmGreen
    is KioskOutcome.Closed -> fmBlue
    is KioskOutcome.Queued -> fmYellow
    is KioskOutcome.Rejected -> fmRed
    is KioskOutcome.Cooldown -> fmKioskCooldownGray
}

/**
 * Тёмная полоса для очереди/не-онлайн/отметок, требующих внимания/обновления.
 */
@Composable
fun KioskBanner(
    state: KioskUiState,
    attentionCount: Int,
    updateAvailable: Boolean,
    zone: ZoneId = ZoneId.systemDefault(),
    modifier: Modifier = Modifier,
) {
    // A null message ends composition here, so nothing is drawn and no space is taken.
    val text = buildKioskBannerMessage(state, attentionCount, updateAvailable, zone) ?: return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.88f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "⚠", color = fmYellow, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(10.dp))
        // The combined message is cut to one line with an ellipsis, so when several parts are
        // joined, the last ones may be hidden.
        Text(
            text = text,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Текст полосы для очереди / не-онлайн / отметок, требующих внимания / обновления, либо `null`, если полоса не нужна. */
fun buildKioskBannerMessage(
    state: KioskUiState,
    attentionCount: Int,
    updateAvailable: Boolean,
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    val parts = mutableListOf<String>()
    // The offline part always states the queue size, even when it is zero.
    if (!state.online) {
        // An unparsable or missing timestamp becomes null and the suffix is dropped, without
        // throwing. The instant is shown in zone time: 06:30 UTC in a UTC+3 zone shows as 09:30.
        val lastContactTime = state.lastContactIso
            ?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
            ?.let { LocalTime.ofInstant(it, zone).format(HH_MM) }
        val base = buildString {
            append("Нет интернета · в очереди ${state.queueSize} отметок")
            if (lastContactTime != null) append(" · последняя связь $lastContactTime")
        }
        parts += base
    }
    // Zero or negative counts add nothing.
    if (attentionCount > 0) {
        parts += "$attentionCount отметок требуют внимания"
    }
    if (updateAvailable) {
        parts += "Требуется обновление"
    }
    // Returns null when the kiosk is online, nothing needs attention and no update is pending.
    if (parts.isEmpty()) return null
    // Parts keep a fixed order: offline, attention, update. Offline with 3 queued plus an update
    // gives "Нет интернета · в очереди 3 отметок · Требуется обновление".
    return parts.joinToString(" · ")
}
