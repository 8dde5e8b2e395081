package pro.lornefen.app.feature.employee.shifts

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import pro.lornefen.app.data.model.employee.ShiftDayState

/** Ссылка на [ShiftsUiState.dayState], привязанная к состоянию экрана. */
internal class ShiftsCalendarScreenKtShiftsContentFunction(
    receiver: Any?
) : FunctionReferenceImpl(1, receiver, ShiftsUiState::class.java, "dayState", "dayState(Ljava/lang/String;)Lpro/lornefen/app/data/model/employee/ShiftDayState;", 0), Function1<String, ShiftDayState> {
    override fun invoke(p0: String): ShiftDayState {
        // The bound receiver must be a ShiftsUiState; any other receiver throws ClassCastException
        // on every call.
        return (this.receiver as ShiftsUiState).dayState(p0)
    }
}
