/* Attribution: identifiers kept per key, and a sink that keeps the latest customer info. */
package attributes

import purchases.CustomerInfo
import tasks.ReferenceCounter

class AttributionStore {
    val identifiers = HashMap<String, Map<String, String>>()
    val counter = ReferenceCounter()

    fun updateIdentifiers(key: String, identifiers: Map<String, String>) {
        this.identifiers[key] = identifiers
    }
}

class CustomerInfoSink {
    var latest: CustomerInfo? = null

    fun accept(info: CustomerInfo) {
        latest = info
    }
}
