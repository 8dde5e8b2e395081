package pro.lornefen.app.core.util

import pro.lornefen.app.data.model.employee.EmployeeRole

/**
 * The worker-facing rate label: the role's `rateFormatted` ("179 $/ч")
 * when provided, otherwise a local fallback ("$150 в час"). Pure — testable on
 * the JVM.
 */
fun rateLabel(role: EmployeeRole, currency: String): String =
    role.rateFormatted?.takeIf { it.isNotBlank() }
        ?: "${formatAmount(role.rate, currency)} ${rateUnitLabel(role.paymentType)}".trim()
