/* Listeners a caller hands in. */
package listeners

import purchases.PurchasesError

fun interface FailureListener {
    fun onFailure(error: PurchasesError)
}
