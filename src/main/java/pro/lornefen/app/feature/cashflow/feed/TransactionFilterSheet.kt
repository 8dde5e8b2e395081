package pro.lornefen.app.feature.cashflow.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val repeatButtonText: @Composable RowScope.() -> Unit = { Text("Повторить") }
private val resetButtonText: @Composable RowScope.() -> Unit = { Text("Сбросить") }
private val applyButtonText: @Composable RowScope.() -> Unit = { Text("Применить") }
private val anyOptionText: @Composable () -> Unit = { Text("— любой —") }
private val dashText: @Composable () -> Unit = { Text("—") }
/**
 * Private top-level vals are file-scoped, so these names can repeat the actions sheet's without
 * clashing. Editing a label here leaves that file's label unchanged.
 */
private val okButtonText: @Composable RowScope.() -> Unit = { Text("Ок") }
private val clearButtonText: @Composable RowScope.() -> Unit = { Text("Очистить") }
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }
