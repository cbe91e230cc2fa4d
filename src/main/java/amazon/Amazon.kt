/* The Amazon Appstore client: it registers the purchasing listener and reports fulfilment. */
package amazon

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService

/** The client's fulfilment part; case 12 reports through PurchasingService on its behalf. */
class FulfillmentReporter

class PurchasingClient(context: Context, listener: PurchasingListener) {
    val fulfillment = FulfillmentReporter()

    init {
        PurchasingService.registerListener(context, listener)
    }
}
