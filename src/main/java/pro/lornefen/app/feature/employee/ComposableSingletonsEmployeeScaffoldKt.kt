package pro.lornefen.app.feature.employee

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pro.lornefen.app.feature.employee.shifts.ShiftsCalendarScreen

/** Общие composable-лямбды экрана сотрудника. */
internal object `ComposableSingletons$EmployeeScaffoldKt` {
    /** Содержимое навигационного пункта с календарём смен. */
    internal val `lambda$290363265`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ShiftsCalendarScreen() }
}
