/*
 * Shows an employee's own profile, built from the state a view model exposes.
 * EmployeeProfileScreen collects that state with lifecycle awareness and reads the display
 * currency from the container's prefs. It passes both, with the view model's load as the retry
 * action, to ProfileContent. ProfileContent takes only plain values and callbacks, so the preview
 * can drive it with a hand-built ProfileUiState. It shows an error, a loading indicator, or a
 * scrolling column of header, contacts, roles, hire date and a settings row.
 */
package pro.lornefen.app.feature.employee.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.math.BigDecimal
import java.time.LocalDate
import pro.lornefen.app.core.theme.LorneFenTheme
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmAccentLight
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.fullDate
import pro.lornefen.app.core.util.initials
import pro.lornefen.app.core.util.rateLabel
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.feature.employee.employeeCurrency
import pro.lornefen.app.navigation.LocalAppContainer

/** Личный кабинет сотрудника: ФИО/должность, контакты, роли и ставки, настройки. */
@Composable
fun EmployeeProfileScreen(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    vm: ProfileViewModel = viewModel(factory = ProfileViewModel.factory(LocalAppContainer.current)),
) {
    // Collection pauses while the lifecycle is below STARTED, the library's default minimum state,
    // so a screen in the background does not recompose.
    val state by vm.state.collectAsStateWithLifecycle()
    val container = LocalAppContainer.current
    // Keyed on the container, so the prefs are read once per container instance, not on every
    // recomposition.
    val currency = remember(container) { employeeCurrency(container.prefs) }
    ProfileContent(
        state = state,
        onOpenSettings = onOpenSettings,
        onRetry = vm::load,
        currency = currency,
        modifier = modifier,
    )
}

/**
 * Currency defaults to "RUB" only when a caller omits it, as the preview does.
 */
@Composable
internal fun ProfileContent(
    state: ProfileUiState,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    currency: String = "RUB",
) {
    val profile = state.profile
    // Branch order matters: the error screen wins only while there is no profile. If a profile is
    // present and error is also set, the profile is shown and the error is not rendered here.
    when {
        // Без профиля ошибка показывается на весь экран, иначе — загрузка.
        profile == null && state.error != null -> ErrorState(state.error, onRetry, modifier)
        // Loading is chosen from profile and error alone, so the isLoading flag in the state is
        // not consulted.
        profile == null -> LoadingState(modifier)
        else ->
            Column(
                modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ProfileHeader(profile)
                ContactCard(profile)
                // With an empty role list, both the section title and the card are left out rather
                // than leaving a heading over an empty card.
                if (profile.roles.isNotEmpty()) {
                    Text("Должности", style = MaterialTheme.typography.titleMedium)
                    RolesCard(profile.roles, currency)
                }
                // The hire date card appears only when the model has a date.
                profile.hireDate?.let { hire ->
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        InfoColumn("Дата найма", fullDate(hire))
                    }
                }
                // Кнопка настроек.
                GlassCard(
                    modifier = Modifier.fillMaxWidth().clickable { onOpenSettings() },
                ) {
                    // The text takes weight 1f, so it absorbs the free width and pushes the
                    // chevron to the row's end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both icons pass a null contentDescription; the "Настройки" text carries
                        // the meaning for accessibility.
                        Icon(Icons.Outlined.Settings, contentDescription = null, tint = fmAccent)
                        Text(
                            "Настройки",
                            modifier = Modifier.padding(start = 12.dp).weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Icon(
                            Icons.Outlined.ChevronRight,
                            contentDescription = null,
                            tint = fmTextSecondary,
                        )
                    }
                }
            }
    }
}

@Composable
private fun ProfileHeader(profile: EmployeeProfile) {
    // The 16.dp vertical padding is added on top of the parent column's 16.dp padding, giving the
    // header extra space.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(80.dp).clip(CircleShape).background(fmAccentLight),
            contentAlignment = Alignment.Center,
        ) {
            // The name is passed to initials even when nullable; only the title line below
            // converts it with orEmpty.
            Text(initials(profile.name), color = fmAccent, style = MaterialTheme.typography.headlineMedium)
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // name nullable в модели — делаем non-null перед Text.
            Text(profile.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
            // isNullOrBlank has a contract that smart-casts jobTitle to non-null inside the
            // branch, which lets it go straight to Text.
            if (!profile.jobTitle.isNullOrBlank()) {
                Text(profile.jobTitle, color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun ContactCard(profile: EmployeeProfile) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        // The dash replaces only a null email; an empty string is shown as an empty value.
        InfoColumn("Email", profile.email ?: "—")
        // The divider sits inside the phone branch, so a card with only an email has no stray
        // separator.
        if (!profile.phone.isNullOrBlank()) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            InfoColumn("Телефон", profile.phone)
        }
    }
}

@Composable
private fun RolesCard(
    roles: List<EmployeeRole>,
    currency: String,
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        // A divider is drawn before every role except the first, so n roles get n − 1 dividers,
        // for example two roles get one.
        roles.forEachIndexed { index, role ->
            if (index > 0) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
            // SpaceBetween pins the name to the start and the primary badge, when present, to the
            // end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(role.name, style = MaterialTheme.typography.titleSmall)
                if (role.isPrimary) PrimaryBadge()
            }
            // The rate line sits under the name row. Its text comes from rateLabel, using the role
            // and the currency chosen on the screen.
            Text(
                rateLabel(role, currency),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = fmAccent,
            )
        }
    }
}

@Composable
private fun PrimaryBadge() {
    // RoundedCornerShape(50) is in percent, which rounds the short sides fully into a pill.
    Text(
        "основная",
        modifier = Modifier.clip(RoundedCornerShape(50)).background(fmAccentLight)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = fmAccent,
    )
}

/**
 * Puts a small secondary-colored label above its value; the contact and hire date cards use it.
 */
@Composable
private fun InfoColumn(
    label: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = fmTextSecondary)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Preview(showBackground = true)
@Composable
private fun ProfilePreview() {
    LorneFenTheme {
        // The sample has two roles, one primary, so it exercises the divider and the badge. It has
        // a hire date but no phone, so the phone row stays hidden. It also omits currency, which
        // makes the default apply.
        ProfileContent(
            state =
                ProfileUiState(
                    isLoading = false,
                    profile =
                        EmployeeProfile(
                            name = "Мария Петрова",
                            email = "employee@company.example",
                            avatarUrl = null,
                            jobTitle = "Уборщица",
                            hireDate = LocalDate.of(2023, 9, 1),
                            status = "active",
                            roles =
                                listOf(
                                    EmployeeRole("Уборщица", isPrimary = true, paymentType = "hourly", rate = BigDecimal("650")),
                                    EmployeeRole("Бариста", isPrimary = false, paymentType = "shift", rate = BigDecimal("2400")),
                                ),
                        ),
                    error = null,
                ),
            onOpenSettings = {},
            onRetry = {},
        )
    }
}
