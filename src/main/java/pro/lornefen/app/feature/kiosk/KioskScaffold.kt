package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import pro.lornefen.app.R

// Слоты-лямбды экрана киоска; ничего не захватывают, поэтому создаются один раз.

internal val kioskLogoImage: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(R.drawable.ic_kiosk_logo),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
    )
}

/**
 * Each label is typed as a RowScope receiver lambda so it can be passed directly as a slot with
 * that receiver; as a top-level val it is created once and reused on every recomposition.
 */
internal val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти") }

internal val errorText: @Composable RowScope.() -> Unit = { Text("Это ошибка") }

// Пустое содержимое hotspot.
internal val kioskShutterHotspotContent: @Composable BoxScope.() -> Unit = {}

internal val gotItLabel: @Composable RowScope.() -> Unit = { Text("Понятно") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val kioskNameLabel: @Composable () -> Unit = { Text("Имя киоска") }
