package pro.lornefen.app.feature.employee.cashflow
