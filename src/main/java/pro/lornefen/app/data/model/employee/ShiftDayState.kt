/*
 * Lists four states a shift day can be in.
 */
package pro.lornefen.app.data.model.employee

enum class ShiftDayState {
    NONE,
    FACT,
    PLANNED,
    MISSED
}
