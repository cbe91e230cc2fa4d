/* Small task parts: an error logger, a sink for receipt entries and a reference counter. */
package tasks

import logging.Log
import offline.ReceiptInfo

class ErrorLogger(private val message: String) {
    operator fun invoke(error: Throwable?) = Log.handler.error(message, error)
}

fun interface ProductListSink {
    operator fun invoke(receipts: List<ReceiptInfo>)
}

class ReferenceCounter(var count: Int = 0) {
    fun update(count: Int) = synchronized(this) { this.count = count }
}
