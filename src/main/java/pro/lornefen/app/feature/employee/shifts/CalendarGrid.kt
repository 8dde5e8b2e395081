/*
 * Draws a Monday-first month calendar of shift days, with a colour legend, in Jetpack Compose.
 * buildMonthCells turns a month into a padded list of dates. CalendarGrid cuts that list into week
 * rows and looks up each date's ShiftDay by its ISO date string. DayCell then layers a green fill,
 * a state border and a today ring over the day number. CalendarLegend reuses the same green and
 * red border colours to label those states.
 */
package pro.lornefen.app.feature.employee.shifts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.hoursLabel
import pro.lornefen.app.data.model.employee.ShiftDay
import pro.lornefen.app.data.model.employee.ShiftDayState

private val FactFillColor = fmGreen.copy(alpha = 0.2f)

/** Cells of a Monday-first month grid; leading nulls pad the first week. */
fun buildMonthCells(ym: YearMonth): List<LocalDate?> {
    // DayOfWeek.value runs from 1 (Monday) to 7 (Sunday). A month starting on Wednesday gives 3,
    // so there are 2 leading nulls; a 31-day month then has 33 cells.
    val firstDow = ym.atDay(1).dayOfWeek.value
    val leadingNulls = firstDow - 1
    val cells = mutableListOf<LocalDate?>()
    repeat(leadingNulls) { cells += null }
    for (d in 1..ym.lengthOfMonth()) cells += ym.atDay(d)
    return cells
}

/**
 * Lays out the weekday header and one Row per chunk of 7 cells, so the 33-cell example becomes
 * rows of 7, 7, 7, 7 and 5. The default dayState yields only FACT or NONE, so PLANNED and MISSED
 * borders appear only when the caller passes its own dayState.
 */
@Composable
fun CalendarGrid(
    month: YearMonth,
    calendar: Map<String, ShiftDay>,
    block: String?,
    today: LocalDate,
    modifier: Modifier = Modifier,
    dayState: (dayKey: String) -> ShiftDayState = { if (calendar.containsKey(it)) ShiftDayState.FACT else ShiftDayState.NONE },
) {
    val weekLabels = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
    // Keyed on month, so the cell list is rebuilt only when the shown month changes, not on every
    // recomposition.
    val cells = remember(month) { buildMonthCells(month) }
    // A null block, or any value other than the exact string "hourly", turns off the hours line
    // under each day.
    val isHourly = block == "hourly"

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            weekLabels.forEach { label ->
                Text(
                    text = label,
                    color = fmTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        cells.chunked(7).forEach { week ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Always emits 7 weighted boxes, even for a short last week, so every column keeps
                // the same width as the header. getOrNull returns null for the missing slots,
                // which stay empty.
                for (i in 0..6) {
                    val date = week.getOrNull(i)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (date != null) {
                            // LocalDate.toString gives the ISO yyyy-MM-dd form, so calendar keys
                            // must use exactly that format to be found.
                            val key = date.toString()
                            val shift = calendar[key]
                            DayCell(
                                date = date,
                                shift = shift,
                                isHourly = isHourly,
                                isToday = date == today,
                                state = dayState(key),
                                fill = cellFill(block, shift?.value),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one circular day cell. Colour comes from three sources: the fill argument for the
 * background, state for the border and number colour, and isToday for an extra accent ring.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    shift: ShiftDay?,
    isHourly: Boolean,
    isToday: Boolean,
    state: ShiftDayState,
    fill: CellFill,
) {
    val stateBorder = when (state) {
        ShiftDayState.PLANNED -> Modifier.border(1.5.dp, fmGreen.copy(alpha = 0.8f), CircleShape)
        ShiftDayState.MISSED -> Modifier.border(1.5.dp, fmRed.copy(alpha = 0.8f), CircleShape)
        ShiftDayState.FACT, ShiftDayState.NONE -> Modifier
    }
    // Modifier order sets the drawing order: the fill is drawn first, then the state border, then
    // the today ring. Because both rings use CircleShape, the 2dp accent ring is drawn over a
    // 1.5dp state ring.
    val cellModifier = Modifier
        .fillMaxSize()
        .factFill(fill, FactFillColor)
        .then(stateBorder)
        .then(
            if (isToday) Modifier.border(2.dp, fmAccent, CircleShape)
            else Modifier
        )

    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // PLANNED and NONE both fall through to the secondary colour; only MISSED and FACT
            // change the number's colour.
            val dayNumberColor = when (state) {
                ShiftDayState.MISSED -> fmRed
                ShiftDayState.FACT -> fmTextPrimary
                else -> fmTextSecondary
            }
            Text(
                text = date.dayOfMonth.toString(),
                color = dayNumberColor,
                style = MaterialTheme.typography.labelMedium,
            )
            // Needs both an hourly block and an existing entry; shift.value is formatted by
            // hoursLabel in the smallest 8sp type.
            if (isHourly && shift != null) {
                Text(
                    text = hoursLabel(shift.value),
                    color = fmGreen,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                )
            }
        }
    }
}

/** Зелёное заполнение ячейки по уровню смены: полный круг либо левая половина. */
private fun Modifier.factFill(fill: CellFill, color: Color): Modifier = when (fill) {
    CellFill.NONE -> this
    CellFill.FULL -> this.background(color, CircleShape)
    CellFill.HALF -> this.drawBehind {
        // minDimension keeps the circle inside the cell even if it is not square. In a 40×40 cell
        // the radius is 20 and the centre is (20, 20).
        val radius = size.minDimension / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        // Clipping to x from 0 to center.x keeps only the left half of the full circle, so a
        // 40-wide cell shows the green half from x 0 to 20.
        clipRect(0f, 0f, center.x, size.height) {
            drawCircle(color = color, radius = radius, center = center)
        }
    }
}

/** Легенда цветов календаря: что означает каждый цвет ячейки. */
@Composable
fun CalendarLegend(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        LegendItem(fill = fmGreen.copy(alpha = 0.35f), outline = null, label = "отработано")
        // The outline colours and alpha match DayCell's PLANNED and MISSED borders, so the legend
        // dots look like the calendar rings.
        LegendItem(fill = null, outline = fmGreen.copy(alpha = 0.8f), label = "по графику")
        LegendItem(fill = null, outline = fmRed.copy(alpha = 0.8f), label = "не выход")
    }
}

@Composable
private fun LegendItem(fill: Color?, outline: Color?, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The 10dp dot gets a filled background only when fill is non-null and a 1.5dp ring only
        // when outline is non-null. If both are null, it shows nothing.
        Box(
            modifier = Modifier
                .size(10.dp)
                .then(if (fill != null) Modifier.background(fill, CircleShape) else Modifier)
                .then(
                    if (outline != null) Modifier.border(1.5.dp, outline, CircleShape)
                    else Modifier
                )
        )
        Text(
            text = label,
            color = fmTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
