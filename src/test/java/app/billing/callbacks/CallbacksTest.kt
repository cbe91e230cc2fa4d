/*
 * Exercises PurchasesLambda, which is either picked by a case number with a target and a captured
 * value, or built from a callback and a captured value. Each test runs one or two cases directly
 * and asserts on what they leave behind in stores, completers, caches and PurchasesImpl. Work
 * posted to the main thread is run by idling Robolectric's main looper, and log lines are read
 * back through ShadowLog. Tests that need server answers put them into the shared
 * SubscriptionServer's maps before invoking a case.
 */
package app.billing.callbacks

import android.os.Looper
import async.CompletionState
import attributes.AttributionStore
import attributes.CustomerInfoSink
import backend.SubscriptionServer
import cache.CallbackCache
import com.google.android.gms.internal.consent_sdk.b_2
import coordination.StoreCoordinator
import fetching.FetchContext
import futures.Completer
import interfaces.PurchaseErrorCallback
import interfaces.SyncCallback
import models.PurchaseState
import models.StoreSource
import models.StoreTransaction
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import products.ProductSelector
import purchases.*
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * A shared error that the cases pass through unchanged; tests compare it by equality, since
 * PurchasesError is a data class.
 */
val error = PurchasesError(StoreErrorCode.StoreProblemError, "boom")

/**
 * Builds a purchased Google transaction with fixed time, JSON, signature and store user, so that
 * mostly the token differs, which is what case 23 matches on.
 */
fun tx(
    token: String, orderId: String? = "GPA.1", source: StoreSource = StoreSource.GOOGLE_PURCHASE,
    type: ProductType = ProductType.INAPP, state: PurchaseState = PurchaseState.PURCHASED, products: List<String> = listOf("p1")
) = StoreTransaction(products, 0, token, orderId, source, JSONObject("{\"a\":1}"), "sig", type, state, "store-user")

/**
 * Runs every task posted to the main looper, such as the ones PurchasesImpl.dispatch posts, so
 * that their effects can be asserted.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    // Case 0 settles a completer: with null it sets the completion state's value, with a
    // CancellationException it cancels and drops tag, future and cancellation future, and with any
    // other throwable it fails the future with it.
    @Test fun case0SettlesCancelsOrFailsTheCompleter() {
        val done = Completer<Any?>()
        PurchasesLambda(0, done, CompletionState(CompletableFuture.completedFuture("v")))(null)
        assertEquals("v", done.future!!.delegate.get())
        val failed = Completer<Any?>()
        val e = IllegalStateException()
        PurchasesLambda(0, failed, null)(e)
        // get wraps the failure in an ExecutionException, so its cause must be the very throwable
        // that was passed in.
        assertSame(e, assertThrows(ExecutionException::class.java) { failed.future!!.delegate.get() }.cause)
        val cancelled = Completer<Any?>("tag")
        // The future is kept here because the completer's own reference is expected to be null
        // after the cancel.
        val future = cancelled.future!!
        PurchasesLambda(0, cancelled, null)(CancellationException())
        assertTrue(cancelled.attemptedSetting && future.delegate.isCancelled)
        assertTrue(cancelled.tag == null && cancelled.future == null && cancelled.cancellationFuture == null)
        // A future already settled can't be cancelled, so its references stay.
        done.tag = "tag"
        PurchasesLambda(0, done, null)(CancellationException())
        assertTrue(done.attemptedSetting && done.tag == "tag" && done.future != null)
    }

    // Case 1 stores the map under the captured key; the callback form calls the callback first,
    // which still sees 3, and only then lowers the counter by one.
    @Test fun cases1And2StoreIdentifiersAndReleaseAReference() {
        val store = AttributionStore()
        PurchasesLambda(1, store, "adjust")(mapOf("id" to "1"))
        assertEquals(mapOf("id" to "1"), store.identifiers["adjust"])
        store.counter.update(3)
        var countSeen = 0
        PurchasesLambda({ _: Map<String, String> -> countSeen = store.counter.count }, store)(mapOf<String, String>())
        assertEquals(3, countSeen)
        assertEquals(2, store.counter.count)
        // Releases from two threads at once are all counted.
        store.counter.update(400000)
        // 400000 releases split over two threads must end at exactly 0, so a decrement lost to a
        // race would leave the count above 0.
        val release = PurchasesLambda({ _: Map<String, String> -> }, store)
        val threads = List(2) { Thread { repeat(200000) { release(mapOf<String, String>()) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(0, store.counter.count)
    }

    // Case 3 gives the callback an ErrorResult wrapping the captured error, and case 5 gives it
    // the captured transaction with the received info; with a null callback, neither throws.
    @Test fun cases3And5DeliverCapturedValuesUnlessTheCallbackIsNull() {
        var got: Any? = null
        PurchasesLambda(3, { r: Any? -> got = r }, error)(null)
        assertEquals(ErrorResult(error), got)
        val t = tx("tok")
        val info = CustomerInfo("u1")
        PurchasesLambda(5, { a: StoreTransaction, b: CustomerInfo -> got = a to b }, t)(info)
        assertEquals(t to info, got)
        PurchasesLambda(3, null, error)(null)
        PurchasesLambda(5, null, t)(info)
    }

    @Test fun case4FeedsTheSinkBeforeTheListener() {
        val sink = CustomerInfoSink()
        var sinkHadIt = false
        // The listener checks that the sink already holds the same info at the moment it is
        // called.
        PurchasesLambda(b_2(sink)) { sinkHadIt = sink.latest == it }(CustomerInfo("u1"))
        assertTrue(sinkHadIt)
    }

    @Test fun case10MapsLazily() {
        var calls = 0
        var mapped: Sequence<Any?> = emptySequence()
        // The selector has not run when the case returns, and it runs once per element only when
        // the sequence is read, giving a! and b!.
        PurchasesLambda({ s: Sequence<Any?> -> mapped = s }, ProductSelector { calls++; "$it!" })(sequenceOf("a", "b"))
        assertEquals(0, calls)
        assertEquals(listOf("a!", "b!"), mapped.toList())
    }

    @Test fun case11FailsEachWaiterOnce() {
        val cache = CallbackCache()
        val failures = mutableListOf<PurchasesError>()
        cache.pending[listOf("p1")] = List(2) { Pair({ _: Any? -> }, { e: PurchasesError -> failures += e }) }
        // The second call finds no waiters left for p1, so each of the two waiters fails once,
        // giving two errors rather than four.
        PurchasesLambda(11, cache, listOf("p1"))(error)
        PurchasesLambda(11, cache, listOf("p1"))(error)
        assertEquals(listOf(error, error), failures)
    }

    // Case 18 clears the coordinator's job only when it is the captured job, so an older job
    // finishing does not clear a newer one.
    @Test fun case18ClearsOnlyItsOwnJob() {
        val coordinator = StoreCoordinator()
        val old = CompletionState(CompletableFuture<Any?>())
        val newer = CompletionState(CompletableFuture<Any?>())
        coordinator.job = newer
        PurchasesLambda(18, coordinator, old)(null)
        assertSame(newer, coordinator.job)
        PurchasesLambda(18, coordinator, newer)(null)
        assertNull(coordinator.job)
    }

    @Test fun cases22And23PrependAndFindTokens() {
        var list: List<Any?> = emptyList()
        // The captured list comes before the received one, giving a, b and then c.
        PurchasesLambda({ l: List<Any?> -> list = l }, listOf<Any?>("a", "b"))(listOf("c"))
        assertEquals(listOf("a", "b", "c"), list)
        val found = mutableListOf<Boolean>()
        val case23 = PurchasesLambda({ b: Boolean -> found += b }, "tok")
        // Case 23 reports whether any transaction in the map has the captured token; a map without
        // it, or an empty one, gives false.
        case23(mapOf("x" to tx("other"), "y" to tx("tok")))
        case23(mapOf("x" to tx("other")))
        case23(emptyMap<String, Any>())
        assertEquals(listOf(true, false, false), found)
    }

    // JUnit builds a new instance for each test, so every test gets a fresh server and a fresh
    // PurchasesImpl for u1.
    private val server = SubscriptionServer()
    private val purchases = PurchasesImpl(RuntimeEnvironment.getApplication(), "u1", server)

    @Test fun case6StoresTheCountryCodeFirst() {
        var stored: String? = null
        // The callback reads countryCode back, so case 6 must store the received code before
        // calling it.
        PurchasesLambda(6, purchases, ErrorHandler({ _: String -> stored = purchases.countryCode }, {}))("US")
        assertEquals("US", stored)
    }

    // With an error, case 7 only passes it to onError, fetching nothing and keeping pending
    // callbacks; with null, it clears them, gives the handler the current user's info, caches
    // offerings, refetches with IdentityChange and marks backup data changed.
    @Test fun case7ResetsAndRefetchesForTheCurrentUser() {
        val offerings = OfferingsResponse(listOf(OfferingData("o1")), null, null)
        server.customerInfo["u1"] = CustomerInfo("u1")
        server.offerings["u1"] = offerings
        val errors = mutableListOf<PurchasesError>()
        var received: CustomerInfo? = null
        val handler = ErrorHandler({ i: CustomerInfo -> received = i }, { errors += it })
        purchases.updateState(PurchasesState(pendingCallbacks = mapOf("k" to handler)))
        PurchasesLambda(7, handler, purchases)(error)
        assertEquals(listOf(error), errors)
        assertTrue(purchases.dataFetcher.fetched.isEmpty() && purchases.stateHolder.current().pendingCallbacks.isNotEmpty())
        PurchasesLambda(7, handler, purchases)(null)
        assertTrue(purchases.stateHolder.current().pendingCallbacks.isEmpty())
        assertEquals(CustomerInfo("u1"), received)
        assertSame(offerings, purchases.offeringsManager.cached["u1"])
        assertEquals(FetchContext.IdentityChange to CustomerInfo("u1"), purchases.dataFetcher.fetched["u1"])
        assertTrue(shadowOf(purchases.backupManager).isDataChanged)
        // The server knows only the users it was given.
        PurchasesLambda(7, handler, PurchasesImpl(RuntimeEnvironment.getApplication(), "u2", server))(null)
        // u2 has no entries on the server, so the handler gets the unknown-user error.
        assertEquals(StoreErrorCode.UnknownBackendError, errors.last().code)
    }

    // Both cases deliver through the main looper, so nothing arrives before idle; after it, case
    // 8's purchase callback and case 9's sync callback each get the error once.
    @Test fun cases8And9LogClearAndDispatchErrors() {
        val errors = mutableListOf<PurchasesError>()
        val callback = PurchaseErrorCallback { errors += it }
        purchases.updateState(PurchasesState(purchaseCallbacks = mapOf("p1" to callback), productChangeCallback = callback))
        PurchasesLambda(8, purchases, callback)(error)
        // Once both callbacks are cleared, the state equals a fresh PurchasesState, because the
        // other fields were already at their defaults.
        assertEquals(PurchasesState(), purchases.stateHolder.current())
        // The message is the category's name, a colon and the error's text.
        assertEquals("GOOGLE_ERROR: $error", ShadowLog.getLogsForTag("[Purchases] - ERROR").last().msg)
        PurchasesLambda(9, purchases, SyncCallback { errors += it })(error)
        assertTrue(errors.isEmpty())
        idle()
        assertEquals(listOf(error, error), errors)
    }
}
