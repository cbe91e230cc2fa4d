/*
 * Exercises PurchasesLambda callbacks under Robolectric. Each is picked by an integer case number,
 * built with its captured arguments and then invoked with one input. The tests then check what
 * reaches trackers, callbacks, the error log or reply sinks. Several tests share one
 * BillingConnection that is created but never connected, so calls routed through it are expected
 * to fail with the disconnected error.
 */
package app.billing.callbacks

import android.app.Activity
import billing.ResponseTracker
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import google.PurchaseQuery
import google.QueryConfig
import interfaces.LoginResult
import models.PurchaseState
import models.StoreSource
import models.StoreTransaction
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.MethodResultWrapper
import purchases.*
import reply.ResultReplier
import storeclient.BillingConnection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GoogleHybridTest {
    /**
     * The listener ignores both arguments and nothing starts the connection, so every call through
     * it should end in the disconnected error.
     */
    private val connection = BillingConnection(RuntimeEnvironment.getApplication()) { _, _ -> }
    /**
     * Compared by equality against collected errors in case 24, and by message inside the log line
     * of case 21.
     */
    private val disconnected = PurchasesError(StoreErrorCode.StoreProblemError, "Service connection is disconnected.")

    @Test fun case19RemembersTheTokensStoreUser() {
        val tracker = ResponseTracker()
        // The cache key is the invocation argument "token", not the string "t" passed to tx.
        PurchasesLambda(19, tracker, tx("t"))("token")
        assertEquals("store-user", tracker.tokenCache.storeUserIds["token"])
    }

    @Test fun case20MapsGooglePurchases() {
        val got = mutableListOf<StoreTransaction>()
        // Per the asserts below, purchaseState 0 must map to PURCHASED and 4 to PENDING, and
        // results arrive in loop order.
        for (state in listOf(0, 4)) {
            val json = """{"orderId":"GPA.$state","productId":"p1","purchaseTime":1000,"purchaseState":$state,"purchaseToken":"tok$state"}"""
            PurchasesLambda(20, ProductCallback { got += it }, Purchase(json, "sig"))(ProductType.SUBS)
        }
        // Destructuring takes the first two entries, so the loop must have produced at least two
        // transactions.
        val (bought, pending) = got
        assertEquals(listOf("p1"), bought.productIds)
        assertEquals(listOf("GPA.0", 1000L, "tok0", "sig", ProductType.SUBS, StoreSource.GOOGLE_PURCHASE, PurchaseState.PURCHASED),
            listOf(bought.orderId, bought.purchaseTime, bought.purchaseToken, bought.signature, bought.type, bought.source, bought.purchaseState))
        assertEquals("tok0", bought.originalJson.getString("purchaseToken"))
        assertEquals(PurchaseState.PENDING, pending.purchaseState)
    }

    @Test fun case21LogsAFailedLaunch() {
        // ProductDetails has no public String constructor, so reflection with isAccessible builds
        // one from raw JSON.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"p1","type":"inapp","title":"t","name":"n","description":"d","oneTimePurchaseOfferDetails":{"priceAmountMicros":1,"priceCurrencyCode":"USD","formattedPrice":"1"}}""")
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
        ).build()
        // Launching against the unconnected connection should log exactly one line under the error
        // tag; single() fails on zero or several.
        PurchasesLambda(21, Robolectric.buildActivity(Activity::class.java).setup().get(), params)(connection)
        assertEquals(
            "GOOGLE_ERROR: Response Code: SERVICE_DISCONNECTED, Debug Message: ${disconnected.message}",
            ShadowLog.getLogsForTag("[Purchases] - ERROR").single().msg
        )
    }

    @Test fun cases24And25QueryAndMergeProducts() {
        val errors = mutableListOf<PurchasesError>()
        var found: Map<String, Any> = emptyMap()
        // A success replaces found, while each failure is appended to errors in arrival order.
        val query = PurchaseQuery(QueryConfig(ProductType.UNKNOWN), { found = it }, { errors += it })
        PurchasesLambda(24, query, setOf("p1"))(connection)
        // An empty set yields the second expected error, from the empty product list check rather
        // than the connection.
        PurchasesLambda(24, query, emptySet<String>())(connection)
        // Errors are checked only after idle(), so work that is not delivered synchronously is
        // still counted.
        idle()
        assertEquals(
            listOf(disconnected, PurchasesError(StoreErrorCode.StoreProblemError, "Error querying product details: Product list cannot be empty.")),
            errors
        )
        // The merge lets the second map win on duplicate keys: {a=1, b=2} with {b=3} gives {a=1,
        // b=3}.
        PurchasesLambda(25, query, mapOf("a" to 1, "b" to 2))(mapOf("b" to 3))
        assertEquals(mapOf("a" to 1, "b" to 3), found)
    }

    /**
     * Bridges the asynchronous reply into a return value; the 5 second bound makes a missing reply
     * fail with TimeoutException instead of hanging.
     */
    private fun offeringFor(placement: String, response: OfferingsResponse): Any? {
        val reply = CompletableFuture<Any?>()
        PurchasesLambda(26, placement, MethodResultWrapper { reply.complete(it) })(response)
        return reply.get(5, TimeUnit.SECONDS)
    }

    @Test fun case26RepliesWithThePlacementsOffering() {
        val offerings = listOf(OfferingData("o1"), OfferingData("o2"))
        // "home" points at o1, "none" at null and "gone" at o9, which is not among the offerings;
        // "o2" is the fallback.
        val response = OfferingsResponse(offerings, PlacementData(mapOf("home" to "o1", "none" to null, "gone" to "o9"), "o2"), "rule")
        assertEquals(mapOf("identifier" to "o1", "placementId" to "home", "targeting" to "rule"), offeringFor("home", response))
        // An unknown placement falls back to o2 but still reports the placement id that was asked
        // for.
        assertEquals(mapOf("identifier" to "o2", "placementId" to "other", "targeting" to "rule"), offeringFor("other", response))
        // Null results cover a placement mapped to null, a mapped offering that does not exist,
        // and a response with no placement data.
        assertNull(offeringFor("none", response))
        assertNull(offeringFor("gone", response))
        assertNull(offeringFor("home", OfferingsResponse(offerings, null, null)))
    }

    @Test fun case27AndOthersReplyToTheHost() {
        val replies = mutableListOf<Map<String, Any?>>()
        val info = mapOf("user" to "u1")
        // Replies are appended in call order, which the index-based asserts below rely on.
        PurchasesLambda(27, ResultReplier { replies += it }, tx("tok"))(info)
        PurchasesLambda(27, ResultReplier { replies += it }, tx("amzn", null, StoreSource.AMAZON_PURCHASE))(info)
        PurchasesLambda(27, ResultReplier { replies += it }, tx("tok", null))(info)
        PurchasesLambda(99, ResultReplier { replies += it }, LoginResult.CREATED)(info)
        // purchaseDateMillis 0 must be rendered as the ISO-8601 instant of the epoch.
        val transaction = mapOf(
            "transactionIdentifier" to "GPA.1", "productIdentifier" to "p1", "purchaseDateMillis" to 0L,
            "purchaseDate" to "1970-01-01T00:00:00Z", "purchaseToken" to "tok", "originalJson" to "{\"a\":1}", "signature" to "sig"
        )
        assertEquals(mapOf("productIdentifier" to "p1", "customerInfo" to info, "transaction" to transaction), replies[0])
        // The Amazon transaction keeps "amzn" as its identifier, while the one built with a null
        // second argument reports null.
        assertEquals(listOf("amzn", null), replies.subList(1, 3).map { (it["transaction"] as Map<*, *>)["transactionIdentifier"] })
        // Case 99 with LoginResult.CREATED replies with the lowercase result name alongside the
        // customer info.
        assertEquals(mapOf("result" to "created", "customerInfo" to info), replies[3])
    }
}
