/* What a log-in came to, and the callbacks a caller hands in for purchase and sync errors. */
package interfaces

import purchases.PurchasesError

enum class LoginResult { CREATED, LOGGED_IN }

fun interface PurchaseErrorCallback {
    fun onError(error: PurchasesError)
}

fun interface SyncCallback {
    fun onError(error: PurchasesError)
}
