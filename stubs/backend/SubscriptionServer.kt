/*
 * Stand-in for the subscription service's server, which is not here: in memory, per user. It holds
 * the customer info and offerings its caller puts there and answers only from them.
 */
package backend

import purchases.CustomerInfo
import purchases.OfferingsResponse

class SubscriptionServer {
    val customerInfo = HashMap<String, CustomerInfo>()
    val offerings = HashMap<String, OfferingsResponse>()
}
