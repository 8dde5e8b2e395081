package pro.lornefen.app.data.model.auth

import pro.lornefen.app.data.model.approval.ProfileSummary

/** Пользователь сессии: тот же профиль `{ id, name, email, image }`, что и в согласованиях. */
typealias Profile = ProfileSummary
