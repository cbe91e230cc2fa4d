/* Offerings in the context they were presented in. */
package offerings

import purchases.OfferingData

object OfferingContexts {
    fun withPlacement(offering: OfferingData, placementId: String, targeting: String?) =
        offering.copy(placementId = placementId, targeting = targeting)
}
