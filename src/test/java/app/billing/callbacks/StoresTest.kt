/*
 * Checks PurchasesLambda cases that forward a result or an error to store, logging, offline and
 * actor code, mostly by reading Robolectric's log and service shadows. Each test builds its own
 * collaborators; only the application and the shared log are common to all. Error and debug output
 * are read back by tag.
 */
package app.billing.callbacks

import actors.MessageActor
import amazon.PurchasingClient
import android.content.pm.ApplicationInfo
import async.UserIdStore
import com.amazon.device.iap.PurchasingListener
import com.google.android.gms.internal.firebase_auth_api.L3
import datastore.UpdateMessage
import dispatch.CoroutineLauncher
import logging.LogSettings
import models.PurchaseState
import offline.ErrorReceiver
import offline.ProductDetail
import offline.ProductDetailsCache
import offline.ReceiptInfo
import offlinecalc.OfflineCalculation
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import purchases.LogLevel
import purchases.ProductType
import purchases.PurchasesError
import tasks.ErrorLogger
import tasks.ProductListSink
import java.lang.reflect.Proxy
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Messages logged under the error tag, oldest first.
     */
    private fun errorLines() = ShadowLog.getLogsForTag("[Purchases] - ERROR").map { it.msg }

    @Test fun case12ReportsFulfilmentToTheAppstoreOrLogsTheError() {
        // The app is marked debuggable and the sandbox property is set before the client is built;
        // the test then expects fulfilment to leave as a started service.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug")
        // The proxy answers every listener call with null, which is enough to satisfy the
        // constructor.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PurchasingListener::class.java)) { _, _, _ -> null }
        val client = PurchasingClient(app, listener as PurchasingListener)
        // With an error, no service may start and the error's toString must be the newest error
        // line.
        PurchasesLambda(12, client, tx("receipt-1"))(error)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(error.toString(), errorLines().last())
        // With null, a service starts whose purchaseFulfilledInput extra is JSON naming the
        // receipt and FULFILLED.
        PurchasesLambda(12, client, tx("receipt-1"))(null)
        val input = JSONObject(shadowOf(app).nextStartedService.getStringExtra("purchaseFulfilledInput")!!)
        assertEquals("receipt-1", input.getString("receiptId"))
        assertEquals("FULFILLED", input.getString("fulfillmentResult"))
    }

    @Test fun case13LogsAtDebugAndResumesTheStore() {
        val tag = "[Purchases] - DEBUG"
        val store = UserIdStore()
        // At DEBUG one line is logged and the waiting future completes with Unit.
        PurchasesLambda(13, store, "u1")(null)
        assertEquals("Block store: User ID: u1 stored in Block store.", ShadowLog.getLogsForTag(tag).single().msg)
        assertEquals(Unit, store.waiting.getNow(null))
        // At INFO no second debug line appears, yet the future still completes.
        LogSettings.level = LogLevel.INFO
        val quiet = UserIdStore()
        PurchasesLambda(13, quiet, "u2")(null)
        LogSettings.level = LogLevel.DEBUG
        assertEquals(1, ShadowLog.getLogsForTag(tag).size)
        assertEquals(Unit, quiet.waiting.getNow(null))
        // CompletableFuture.complete does nothing on a finished future, so the forced value must
        // survive the next call.
        quiet.waiting.obtrudeValue("resumed")
        PurchasesLambda(13, quiet, "u2")(null)
        assertEquals("resumed", quiet.waiting.getNow(null))
    }

    @Test fun cases14And15HandOnErrors() {
        val got = mutableListOf<Any>()
        // The callback must not run synchronously; the error only arrives after idle().
        PurchasesLambda(14, CoroutineLauncher(), { e: PurchasesError -> got += e })(error)
        assertTrue(got.isEmpty())
        idle()
        val calculation = OfflineCalculation()
        // With a listener set, both the listener and the receiver are called; without one, only
        // the receiver is. Each case logs one line that starts with the offline prefix and ends
        // with the error.
        calculation.listener = listeners.FailureListener { got += "listener" }
        PurchasesLambda(15, calculation, ErrorReceiver { got += "receiver" })(error)
        PurchasesLambda(15, OfflineCalculation(), ErrorReceiver { got += "receiver" })(error)
        assertEquals(listOf(error, "listener", "receiver", "receiver"), got)
        assertEquals(2, errorLines().count { it.startsWith("Error computing offline CustomerInfo.") && it.endsWith("$error") })
    }

    @Test fun case16BuildsReceiptsForNonPendingTransactions() {
        val cache = ProductDetailsCache()
        cache.details["s1"] = ProductDetail("monthly", listOf("x"))
        var receipts: List<ReceiptInfo> = emptyList()
        // One day ahead of now; dates must fall between this and one day ahead of the check time.
        val before = System.currentTimeMillis() + 86_400_000
        PurchasesLambda(ProductListSink { receipts = it }, L3(), cache)(
            mapOf(
                "a" to tx("t1", type = ProductType.SUBS, products = listOf("s1", "s2")),
                "b" to tx("t2", products = listOf("i1")),
                "c" to tx("t3", state = PurchaseState.PENDING)
            )
        )
        // Pending t3 yields no receipt, so two transactions give three receipts. Only s1 has a
        // cached plan and extras; the rest get null and an empty list.
        assertEquals(listOf("s1" to "monthly", "s2" to null, "i1" to null), receipts.map { it.productId to it.planId })
        assertEquals(listOf(listOf("x"), emptyList(), emptyList()), receipts.map { it.extras })
        assertTrue(receipts.take(2).all { it.date!!.time in before..System.currentTimeMillis() + 86_400_000 })
        // The receipt from the non-subscription transaction carries no date.
        assertNull(receipts[2].date)
    }

    /**
     * Fills a fresh actor's queue, runs case 17 with the cause, requires the queue to be closed
     * afterwards, and returns each message's failure. getNow(null) yields null for an ack that is
     * still unfinished.
     */
    private fun drain(count: Int, cause: Throwable?): List<Throwable?> {
        val actor = MessageActor()
        val messages = List(count) { UpdateMessage() }
        messages.forEach { assertTrue(actor.queue.send(it)) }
        PurchasesLambda(17, ErrorLogger("Actor failed"), actor)(cause)
        assertFalse(actor.queue.send(UpdateMessage()))
        assertTrue(actor.queue.isClosed(actor.queue.sendersAndStatus, true))
        return messages.map { m -> m.ack.handle { _, t -> t }.getNow(null) }
    }

    @Test fun case17FailsEveryQueuedUpdate() {
        val e = IllegalStateException("stop")
        // A given cause reaches every ack as the same instance, with 40 queued messages.
        assertTrue(drain(40, e).all { it === e })
        // A null cause fails each ack with CancellationException.
        assertTrue(drain(3, null).all { it is CancellationException })
        assertEquals(emptyList<Throwable>(), drain(0, e))
        // One "Actor failed" line per drain call, including the call with no queued messages.
        assertEquals(3, ShadowLog.getLogsForTag("[Purchases] - ERROR").count { it.msg == "Actor failed" })
    }
}
