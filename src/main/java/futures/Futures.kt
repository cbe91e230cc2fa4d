/* Completers: the settable side of a future, handed to the code that finishes it. */
package futures

import java.util.concurrent.CompletableFuture

/** The future a Completer settles; delegate holds its outcome. */
class SafeFuture<T>(val delegate: CompletableFuture<T> = CompletableFuture())

/** attemptedSetting records that a result was tried; the references are dropped on cancellation. */
class Completer<T>(var tag: Any? = null) {
    var attemptedSetting = false
    var future: SafeFuture<T>? = SafeFuture()
    var cancellationFuture: CompletableFuture<Unit>? = CompletableFuture()

    fun set(value: T) {
        attemptedSetting = true
        future?.delegate?.complete(value)
    }

    fun setException(e: Throwable) {
        attemptedSetting = true
        future?.delegate?.completeExceptionally(e)
    }
}
