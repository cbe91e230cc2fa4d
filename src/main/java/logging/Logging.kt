/* The library's log: it writes through Android's log, filtered by LogSettings.level. */
package logging

import async.UserIdStore
import purchases.LogLevel
import purchases.PurchasesError
import strings.TagFormatter

/** What an error is about, and the level it is logged at. */
enum class ErrorCategory(val level: LogLevel) { GOOGLE_ERROR(LogLevel.ERROR) }

object LogSettings {
    var level = LogLevel.DEBUG
}

/** Writes under the tag "[Purchases] - " followed by the level. */
class LogHandler {
    fun debug(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun error(message: String, throwable: Throwable?) {
        android.util.Log.e(TagFormatter.format(LogLevel.ERROR, StringBuilder("[Purchases] - ")), message, throwable)
    }
}

object Log {
    val handler = LogHandler()

    /** The message is built only when the category's level is logged. */
    fun log(category: ErrorCategory, message: () -> String) {
        if (LogSettings.level <= category.level) handler.error(message(), null)
    }

    fun logError(error: PurchasesError) = handler.error(error.toString(), null)

    /** Completes the store's wait with value; a store no longer waiting is left as it is. */
    fun resumeIfActive(store: UserIdStore, value: Any?) {
        store.waiting.complete(value)
    }
}
