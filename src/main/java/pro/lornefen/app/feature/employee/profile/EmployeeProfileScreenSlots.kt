/*
 * Holds composable lambdas as values: a settings label drawn inside a column, and a preview that
 * renders ProfileContent with a mock profile and no-op callbacks.
 */
package pro.lornefen.app.feature.employee.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pro.lornefen.app.data.service.mock.MockData

internal object EmployeeProfileScreenSlots {
    val settingsLabel: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
                "Настройки",
                style = MaterialTheme.typography.bodyLarge,
            )
        }

    val profileScreenPreview: @Composable () -> Unit =
        @Composable {
            val state =
                ProfileUiState(
                    profile = MockData.employeeProfile,
                )
            // Passing no-op callbacks lets the preview render without a view model or navigation.
            ProfileContent(state, onRetry = {}, onOpenSettings = {})
        }
}
