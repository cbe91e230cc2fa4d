/* Helpers for hybrid plugins: the scope their tasks run on, date formatting and offering replies. */
package bridgeutils

import purchases.OfferingData
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object HybridUtils {
    /** Hybrid tasks run one after another on one background thread. */
    val scope: ExecutorService = Executors.newSingleThreadExecutor()

    /** ISO 8601 in UTC, such as 2021-01-01T00:00:00Z. */
    fun formatDate(date: Date): String = date.toInstant().toString()
}

/** Builds the offering's map and hands it to callback; completion, when given, runs afterwards. */
class OfferingTask(val callback: (Any?) -> Unit, val offering: OfferingData, val completion: Runnable?) : Runnable {
    override fun run() {
        callback(
            mapOf(
                "identifier" to offering.identifier,
                "placementId" to offering.placementId,
                "targeting" to offering.targeting
            )
        )
        completion?.run()
    }
}
