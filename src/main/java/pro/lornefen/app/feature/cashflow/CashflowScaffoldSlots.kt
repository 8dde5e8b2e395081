package pro.lornefen.app.feature.cashflow

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import pro.lornefen.app.R

/** Icon and label content of the "add entry" action in the cashflow scaffold. */
internal object CashflowScaffoldSlots {
    /**
     * Held as a val so every recomposition receives the same lambda instance; the
     * contentDescription is what screen readers announce.
     */
    val addEntryIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add),
            contentDescription = "Добавить проводку",
        )
    }

    val addEntryText: @Composable () -> Unit = {
        Text("Добавить")
    }
}
