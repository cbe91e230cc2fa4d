/* Google Play product queries: what to ask for, how to ask, and where the answer goes. */
package google

import billing.BillingException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import purchases.ProductType
import purchases.PurchasesError
import purchases.StoreErrorCode
import storeclient.BillingConnection

class QueryConfig(val productType: ProductType)

class PurchaseQuery(
    val config: QueryConfig,
    val onSuccess: (Map<String, ProductDetails>) -> Unit,
    val onError: (PurchasesError) -> Unit
) {
    companion object {
        /** Asks the client for the details of ids as type; what the library throws comes out as a BillingException. */
        fun runQuery(query: PurchaseQuery, connection: BillingConnection, type: String, ids: Set<String>, handler: ProductDetailsResponseListener) {
            try {
                val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
                connection.client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), handler)
            } catch (e: RuntimeException) {
                throw BillingException("Error querying product details", e)
            }
        }
    }
}

/** The client's answer to a query, in PurchasesLambda's style: caseId picks what is done with it. */
class QueryResponseHandler(val target: Any?, val caseId: Int) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>) {
        when (caseId) {
            // Case 0: OK gives onSuccess the details by product id; anything else gives onError.
            0 -> {
                val query = target as PurchaseQuery
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    query.onSuccess(details.associateBy { it.productId })
                } else {
                    query.onError(PurchasesError(StoreErrorCode.StoreProblemError, result.debugMessage))
                }
            }
        }
    }
}
