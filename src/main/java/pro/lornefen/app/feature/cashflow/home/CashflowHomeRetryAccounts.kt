package pro.lornefen.app.feature.cashflow.home

/** Retries loading the accounts block. */
internal class CashflowHomeRetryAccounts(private val receiver: CashflowHomeViewModel) :
    () -> Unit {
    override fun invoke() {
        // Only forwards the call; any retry logic lives in the view model.
        receiver.retryAccounts()
    }
}
