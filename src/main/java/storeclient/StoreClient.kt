/* The library's connection to Google Play Billing. */
package storeclient

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

class BillingConnection(context: Context, listener: PurchasesUpdatedListener) {
    /**
     * The client is built once per connection, with listener receiving purchase updates; pending
     * purchases are enabled for one-time products.
     */
    val client: BillingClient = BillingClient.newBuilder(context).setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()

    /**
     * Returns whether the flow could start; the purchase itself arrives later through listener.
     */
    fun launchFlow(activity: Activity, params: BillingFlowParams): BillingResult = client.launchBillingFlow(activity, params)
}
