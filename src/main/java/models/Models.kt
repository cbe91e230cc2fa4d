/* Store transactions, where they come from and the state of their purchase. */
package models

import org.json.JSONObject
import purchases.ProductType

/**
 * PurchaseMapping maps Play's PURCHASED and PENDING onto the matching values, and every other Play
 * state onto UNSPECIFIED_STATE.
 */
enum class PurchaseState { UNSPECIFIED_STATE, PURCHASED, PENDING }

enum class StoreSource { GOOGLE_PURCHASE, AMAZON_PURCHASE }

/**
 * The last four fields default to null, so a transaction can be built without store user,
 * offering, subscription option or replacement mode.
 */
class StoreTransaction(
    val productIds: List<String>,
    val purchaseTime: Long,
    val purchaseToken: String,
    val orderId: String?,
    val source: StoreSource,
    val originalJson: JSONObject,
    val signature: String?,
    val type: ProductType,
    val purchaseState: PurchaseState,
    val storeUserId: String? = null,
    val presentedOfferingId: String? = null,
    val subscriptionOptionId: String? = null,
    val replacementMode: Int? = null
)
