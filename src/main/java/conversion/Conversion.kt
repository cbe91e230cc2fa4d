/* Conversion of Google Play purchases into the library's store transactions. */
package conversion

import com.android.billingclient.api.Purchase
import models.PurchaseState
import models.StoreSource
import models.StoreTransaction
import org.json.JSONObject
import purchases.ProductType

object PurchaseMapping {
    /**
     * Copies the purchase's products, time, token, order id, JSON and signature, marks the source
     * as GOOGLE_PURCHASE and passes the caller's values through; originalJson is parsed into a new
     * JSONObject, so malformed JSON throws JSONException here.
     */
    fun toStoreTransaction(
        purchase: Purchase,
        type: ProductType,
        storeUserId: String?,
        presentedOfferingId: String?,
        subscriptionOptionId: String?,
        replacementMode: Int?
    ) = StoreTransaction(
        purchase.products,
        purchase.purchaseTime,
        purchase.purchaseToken,
        purchase.orderId,
        StoreSource.GOOGLE_PURCHASE,
        JSONObject(purchase.originalJson),
        purchase.signature,
        type,
        when (purchase.purchaseState) {
            // Only PURCHASED and PENDING have matching states, and any other Play state becomes
            // UNSPECIFIED_STATE.
            Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        },
        storeUserId,
        presentedOfferingId,
        subscriptionOptionId,
        replacementMode
    )
}
