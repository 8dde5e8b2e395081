package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import pro.lornefen.app.R

/**
 * The null content description makes screen readers skip this icon. One top-level instance is
 * reused wherever the slot is passed.
 */
private val minusCircleIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_minus_circle), null, Modifier.size(16.dp))
}
