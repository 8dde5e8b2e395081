package pro.lornefen.app.feature.cashflow.home

/** Number of recent transactions requested for the home screen. */
internal const val RECENT_LIMIT = 5

/** Maximum number of expense rows requested for the expenses block. */
internal const val EXPENSES_LIMIT = 500
