package pro.lornefen.app.feature.cashflow.home

/** Retries loading the recent transactions block. */
internal class CashflowHomeRetryRecent(private val receiver: CashflowHomeViewModel) : () -> Unit {
    override fun invoke() {
        // Only forwards the call; any retry logic lives in the view model.
        receiver.retryRecent()
    }
}
