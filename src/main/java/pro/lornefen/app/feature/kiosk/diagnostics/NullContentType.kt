/*
 * A function object that ignores its argument and always returns null.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

internal object NullContentType : (Any?) -> Any? by { _: Any? -> null }
