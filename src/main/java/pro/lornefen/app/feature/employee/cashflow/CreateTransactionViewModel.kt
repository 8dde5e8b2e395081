package pro.lornefen.app.feature.employee.cashflow

import java.math.BigDecimal
import java.time.LocalDate

import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.cashflow.Field
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionPatch
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.components.CategorySelection
import pro.lornefen.app.feature.cashflow.components.resolveCategorySelection
import pro.lornefen.app.feature.cashflow.components.resolveProjectSelection

fun parseAmountInput(raw: String): BigDecimal? {
    // Both space literals are removed and a comma becomes the decimal point, so "1 234,50" parses
    // as 1234.50.
    val norm = raw.trim().replace(" ", "").replace(" ", "").replace(',', '.')
    // Blank input means no amount rather than zero; unparsable text also yields null.
    if (norm.isEmpty()) return null
    return norm.toBigDecimalOrNull()
}

/**
 * Строит частичный патч для редактирования — только изменённые поля:
 *  - null / [Field.Keep] → не трогать
 *  - [Field.Clear] → сбросить (null)
 *  - [Field.Set]   → выставить значение
 *
 * Категория/подкатегория сравниваются относительно исходной [existing]:
 * не менялись → [Field.Keep]; менялись → подготовленные [patchFields]. Направление/проект/подпроект —
 * единый выбор с такой же логикой.
 */
internal fun buildTransactionPatch(
    s: CreateTransactionUiState,
    existing: Transaction,
): TransactionPatch {
    // null → сбросить, иначе → выставить значение.
    fun setOrClear(v: String?): Field<String> = if (v == null) Field.Clear else Field.Set(v)

    // Every kind other than INCOME, including TRANSFER, maps to EXPENSE.
    val newType = if (s.entryKind == EntryKind.INCOME) TransactionType.INCOME else TransactionType.EXPENSE
    val newAmount = s.amount
    val newDate = s.date.toString()
    // The original date is normalised so a different stored format alone does not count as a
    // change; if it cannot be parsed, the raw string is compared.
    val origDate = parseDateFlexible(existing.date)?.toString() ?: existing.date
    val origAccountId = existing.resolvedAccountId
    // counterpartyId есть не всегда; запасной путь — из раскрытого объекта [counterparty].
    val origCounterpartyId = existing.counterpartyId ?: existing.counterparty?.id
    // A blank or whitespace-only comment counts as no comment, so trimming one away sends nothing.
    val origComment = existing.comment?.trim()?.takeIf { it.isNotEmpty() }

    // Исходный выбор категории/подкатегории — из id и раскрытых полей
    // (с пометкой «в архиве», если в дереве не найдено).
    val origCategoryChoice = seedCategorySelection(s.categoryGroups, existing)

    // Шлём только реально изменённые поля.
    val newComment = s.comment.trim().takeIf { it.isNotEmpty() }
    // The original is seeded with its "(archived)" names, so an untouched archived choice compares
    // equal and is kept. Any change sends category and subcategory together.
    val categoryChanged = s.categorySelection != origCategoryChoice
    val catFields = s.categorySelection.patchFields()
    val commentChanged = newComment != origComment

    val origPRes = resolveProjectSelection(s.directionsTree, existing.directionId, existing.projectId, existing.subprojectId)
    // A changed selection sends direction, project and subproject together, which can clear the
    // levels not chosen.
    val projectChanged = s.projectSelection != origPRes
    val projFields = s.projectSelection.patchFields()

    // Кошелёк шлём только при реальной смене; исходный — resolvedAccountId.
    val newAccountId = s.selectedAccountId
        ?.takeIf { it != origAccountId && origAccountId != null }

    // A null or Field.Keep value leaves that field unchanged. The account is also never sent when
    // the original account id is unknown.
    return TransactionPatch(
        type = if (newType != existing.type) newType else null,
        date = if (newDate != origDate) newDate else null,
        // Сравниваем через compareTo, чтобы 500.00 и 500 считались равными.
        amount = newAmount?.takeIf { existing.amount.compareTo(it) != 0 },
        accountId = newAccountId,
        categoryId = if (categoryChanged) catFields.categoryId else Field.Keep,
        subcategoryId = if (categoryChanged) catFields.subcategoryId else Field.Keep,
        counterpartyId = if (!s.canViewCounterparties) {
            // Without permission to view counterparties this field is always kept, whatever the
            // state holds.
            Field.Keep
        } else if (s.counterpartyId != origCounterpartyId) {
            setOrClear(s.counterpartyId)
        } else {
            Field.Keep
        },
        directionId = if (projectChanged) projFields.directionId else Field.Keep,
        projectId = if (projectChanged) projFields.projectId else Field.Keep,
        subprojectId = if (projectChanged) projFields.subprojectId else Field.Keep,
        comment = if (commentChanged) setOrClear(newComment) else Field.Keep,
    )
}

/**
 * Исходный выбор категории для редактируемой операции. Id ищутся в активном дереве [groups];
 * ненайденные категория/подкатегория показываются с пометкой «(в архиве)».
 */
fun seedCategorySelection(groups: List<CategoryGroupDto>, existing: Transaction): CategorySelection {
    val eCatId = existing.categoryId ?: existing.category?.id
        ?: return CategorySelection.None
    val eSubId = existing.subcategoryId ?: existing.subcategory?.id

    // Ищем id в активном дереве.
    val seeded = resolveCategorySelection(groups, eCatId, eSubId)
    if (eSubId != null && seeded is CategorySelection.Category) {
        // Категория найдена, а подкатегория — нет: подкатегория в архиве.
        val subName = existing.subcategory?.name ?: eSubId
        return CategorySelection.Subcategory(
            id = eSubId,
            name = "$subName (в архиве)",
            categoryId = seeded.id,
            categoryName = seeded.name,
            groupName = seeded.groupName,
        )
    }
    if (seeded != CategorySelection.None) return seeded

    // В дереве ничего не найдено: строим выбор из раскрытых полей с пометкой «в архиве».
    val eCatName = existing.category?.name ?: eCatId
    if (eSubId != null) {
        val eSubName = existing.subcategory?.name ?: eSubId
        return CategorySelection.Subcategory(
            id = eSubId,
            name = "$eSubName (в архиве)",
            categoryId = eCatId,
            categoryName = eCatName,
            groupName = null,
        )
    }
    // No group name is known for a category outside the tree.
    return CategorySelection.Category(id = eCatId, name = "$eCatName (в архиве)", groupName = null)
}

/**
 * Начальное состояние экрана: пустое для новой операции или заполненное из [transaction]
 * при редактировании.
 */
internal fun initialState(transaction: Transaction?, date: LocalDate, isAdmin: Boolean = false): CreateTransactionUiState = when (transaction) {
    null -> CreateTransactionUiState(date = date, isAdmin = isAdmin)
    else -> {
        val type = transaction.type
        val entryKind = if (type == TransactionType.INCOME) EntryKind.INCOME else EntryKind.EXPENSE
        // 500.00 becomes "500" and 1E+3 becomes "1000", never exponent notation.
        val amountStr = transaction.amount.stripTrailingZeros().toPlainString()
        CreateTransactionUiState(
            editingTransaction = transaction,
            entryKind = entryKind,
            amount = amountStr,
            date = parseDateFlexible(transaction.date) ?: date,
            comment = transaction.comment ?: "",
            selectedAccountId = transaction.resolvedAccountId,
            isAdmin = isAdmin,
            // Дерево категорий ещё не загружено — ищем по пустому списку.
            categorySelection = seedCategorySelection(emptyList(), transaction),
            // counterpartyId может отсутствовать — берём из раскрытого объекта.
            counterpartyId = transaction.counterpartyId ?: transaction.counterparty?.id,
        )
    }
}
