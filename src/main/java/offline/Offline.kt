/* Offline entitlements: cached product details and the receipt entries built from transactions. */
package offline

import models.StoreTransaction
import purchases.PurchasesError
import java.util.Date

fun interface ErrorReceiver {
    operator fun invoke(error: PurchasesError)
}

class ProductDetail(val planId: String?, val extras: List<String>)

class ProductDetailsCache {
    val details = HashMap<String, ProductDetail>()
}

class ReceiptInfo(
    val productId: String,
    val planId: String?,
    val transaction: StoreTransaction,
    val extras: List<String>,
    val date: Date?
)
