/*
 * A function object that ignores any argument and always returns null.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

internal object NullItemKey : (Any?) -> Any? by { _: Any? -> null }
