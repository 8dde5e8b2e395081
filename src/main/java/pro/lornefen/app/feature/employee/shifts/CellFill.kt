package pro.lornefen.app.feature.employee.shifts

/** Как заполнять ячейку расписания. */
enum class CellFill { NONE, HALF, FULL }
