/* Callbacks waiting on a product query, keyed by the query's product ids. */
package cache

import purchases.PurchasesError

/** Each waiter is a pair of its success callback and its error callback. */
class CallbackCache {
    val pending = LinkedHashMap<List<String>, List<Pair<(Any?) -> Unit, (PurchasesError) -> Unit>>>()
}
