package pro.lornefen.app.feature.employee.qr

import androidx.compose.runtime.Composable
import pro.lornefen.app.data.service.mock.MockData

internal object ComposableSingletonsQrCodeScreen {
    /**
     * Preview content: mock payload, fixed sample labels, and a close action that does nothing.
     */
    val `lambda-1848837656`: @Composable () -> Unit = @Composable {
        QrContent(
            state = QrUiState(
                payload = MockData.employeeQr.payload,
            ),
            shiftLabel = "Мишен Контрол",
            organizationLabel = "Ресторан Бриз",
            onClose = {
            },
        )
    }
}
