/*
 * Packs many small callbacks into one function object. Each instance carries a case number and up
 * to two captured values, target and argument. invoke casts those values back to what the case
 * expects and then acts on the incoming value p1. Callers choose a case through the primary
 * constructor or one of the secondary constructors, and each of these fixes the case number and
 * which value goes in which slot. The cases bridge asynchronous results into futures, reference
 * counts, store clients, logging, a message channel and hybrid plugin replies. Captured types that
 * don't match are not caught at construction; they show up as cast failures when invoke runs.
 */
package app.billing.callbacks

import actors.MessageActor
import amazon.FulfillmentReporter
import amazon.PurchasingClient
import android.app.Activity
import async.CompletionState
import async.Launcher
import async.UserIdStore
import async.Waiter
import attributes.AttributionStore
import attributes.CustomerInfoSink
import billing.BillingException
import billing.ResponseTracker
import bridge.ResultCallback
import bridgeutils.HybridUtils
import bridgeutils.OfferingTask
import cache.CallbackCache
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.google.android.gms.internal.consent_sdk.b_2
import com.google.android.gms.internal.firebase_auth_api.L3
import conversion.PurchaseMapping
import coordination.StoreCoordinator
import datastore.UpdateMessage
import dispatch.CoroutineLauncher
import fetching.FetchContext
import futures.Completer
import google.PurchaseQuery
import google.QueryResponseHandler
import interfaces.LoginResult
import interfaces.PurchaseErrorCallback
import interfaces.SyncCallback
import logging.ErrorCategory
import logging.Log
import logging.LogSettings
import mapping.MappingLambda
import messaging.ChannelResults
import messaging.ChannelSymbols
import messaging.ClosedResult
import messaging.FailedResult
import messaging.MessageChannel
import models.PurchaseState
import models.StoreSource
import models.StoreTransaction
import naming.ResultNames
import offerings.OfferingContexts
import offline.ErrorReceiver
import offline.ProductDetailsCache
import offline.ReceiptInfo
import offlinecalc.OfflineCalculation
import plugin.MethodResultWrapper
import products.ProductSelector
import purchases.CacheFetchPolicy
import purchases.CustomerInfo
import purchases.ErrorAction
import purchases.ErrorHandler
import purchases.ErrorResult
import purchases.LazyErrorMessage
import purchases.LogLevel
import purchases.OfferingData
import purchases.OfferingsResponse
import purchases.ProductCallback
import purchases.ProductType
import purchases.PurchasesError
import purchases.PurchasesImpl
import purchases.StoreErrorCode
import reply.ResultReplier
import storeclient.BillingConnection
import strings.TagFormatter
import tasks.ErrorLogger
import tasks.ProductListSink
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * caseId picks the branch in invoke, and target and argument are untyped. Each branch must
 * therefore cast them to exactly the types its constructor call supplied.
 */
class PurchasesLambda(val caseId: Int, val target: Any?, val argument: Any?) :
    (Any?) -> Unit {
    /**
     * Case 16 keeps the sink as target and the details cache as argument.
     */
    constructor(sink: ProductListSink, l: L3, detailsCache: ProductDetailsCache) : this(16, sink, detailsCache)
    /**
     * Case 2 keeps the listener as target and the attribution store as argument.
     */
    constructor(listener: (Map<String, String>) -> Unit, store: AttributionStore) : this(2, listener, store)
    /**
     * Case 23 keeps the boolean callback as target and the token string to look for as argument.
     */
    constructor(callback: (Boolean) -> Unit, token: String) : this(23, callback, token)
    /**
     * Case 22 keeps the callback as target and the list to prepend as argument.
     */
    constructor(callback: (List<Any?>) -> Unit, list: List<Any?>) : this(22, callback, list)
    /**
     * Case 10 keeps the callback as target and the selector used for mapping as argument.
     */
    constructor(callback: (Sequence<Any?>) -> Unit, selector: ProductSelector) : this(10, callback, selector)
    /**
     * Unlike the other secondary constructors, the callback goes second here, so case 4 reads the
     * listener from argument.
     */
    constructor(sinkHolder: b_2, listener: (CustomerInfo) -> Unit) : this(4, sinkHolder, listener)
    /**
     * What p1 holds depends on the case: a throwable, a map, an error, a connection, a response,
     * and so on. Some cases ignore p1 entirely.
     */
    override fun invoke(p1: Any?) {
        when (this.caseId) {
            0 -> {
                // Case 0 settles a Completer from a completion handler. A null throwable means
                // success.
                val e = p1 as Throwable?
                val b1 = this.target as Completer<Any?>
                if (e != null) {
                    // On cancellation the completer is marked as attempted and its future is
                    // cancelled with interruption. Its references are cleared only when that
                    // cancel actually succeeds.
                    if (e is CancellationException) {
                        b1.attemptedSetting = true
                        val b2 = b1.future
                        if (b2 != null && b2.delegate.cancel(true)) {
                            b1.tag = null
                            b1.future = null
                            b1.cancellationFuture = null
                        }
                    } else {
                        b1.setException(e)
                    }
                } else {
                    // On success the value comes from the captured CompletionState rather than
                    // from p1.
                    b1.set((this.argument as CompletionState<*>).completedValue())
                }
                Unit
            }

            1 -> {
                // Case 1 passes the map to the store under the key captured as argument.
                val map = p1 as Map<String, String>
                (this.target as AttributionStore).updateIdentifiers(this.argument as String, map)
            }

            // Case 2 delivers the map first and only then releases one reference on the store's
            // counter.
            2 -> {
                val map = p1 as Map<String, String>
                (this.target as (Map<String, String>) -> Unit).invoke(map)
                val counter = (this.argument as AttributionStore).counter
                // The count is read and written back one lower under the counter's lock, so a
                // count of 3 becomes 2.
                synchronized(counter) {
                    counter.update(counter.count - 1)
                }
            }

            3 -> {
                // Case 3 ignores p1 and delivers the captured error wrapped in an ErrorResult. A
                // null callback means nothing happens.
                val b1 = this.target as ((Any?) -> Unit)?
                if (b1 != null) {
                    b1.invoke(ErrorResult(this.argument as PurchasesError))
                }
            }

            4 -> {
                // Case 4 hands the customer info to the sink before the caller's listener sees it.
                val customerInfo = p1 as CustomerInfo
                ((this.target as b_2).e_3 as CustomerInfoSink).accept(customerInfo)
                (this.argument as (CustomerInfo) -> Unit).invoke(customerInfo)
            }

            5 -> {
                // Case 5 pairs the captured transaction with the incoming customer info. It does
                // nothing when the callback is null.
                val customerInfo = p1 as CustomerInfo
                val b1 = this.target as ((StoreTransaction, CustomerInfo) -> Unit)?
                if (b1 != null) {
                    b1.invoke(this.argument as StoreTransaction, customerInfo)
                }
            }

            6 -> {
                // Case 6 stores the country code on the PurchasesImpl before passing it to the
                // handler's callback, so the stored value is already set when the callback runs.
                val countryCode = p1 as String
                (this.target as PurchasesImpl).countryCode = countryCode
                ((this.argument as ErrorHandler).callback as (String) -> Unit).invoke(countryCode)
            }

            7 -> {
                // Case 7: an error goes only to the handler's onError. Success clears the pending
                // callbacks and then refetches data for the current user.
                val error = p1 as PurchasesError?
                if (error != null) {
                    (this.target as ErrorHandler).onError(error)
                } else {
                    val purchases = this.argument as PurchasesImpl
                    // The state is copied and replaced while holding the instance's lock, so no
                    // other update on that lock runs between the read and the write.
                    synchronized(purchases) {
                        purchases.updateState(purchases.stateHolder.current().copy(pendingCallbacks = Collections.emptyMap()))
                    }
                    // The user id and the background flag are read once, after the reset, so all
                    // three fetches below use the same values.
                    val userId = purchases.identityManager.currentUserId()
                    val handler = this.target as ErrorHandler
                    val appInBackground = purchases.stateHolder.current().appInBackground
                    // The data fetch runs with the IdentityChange context.
                    purchases.dataFetcher.fetch(appInBackground, userId, FetchContext.IdentityChange, false)
                    // Customer info is fetched with FETCH_CURRENT, and its result goes to the same
                    // handler that received errors.
                    purchases.customerInfoHelper.retrieve(userId, CacheFetchPolicy.FETCH_CURRENT, appInBackground, purchases.isSharingEnabled(), false, handler)
                    // Offerings are fetched and cached with both optional arguments left null. The
                    // backup manager is told about the change after all three requests have been
                    // issued.
                    purchases.offeringsManager.fetchAndCache(userId, appInBackground, null, null)
                    purchases.backupManager.dataChanged()
                }
            }

            8 -> {
                // Case 8 logs under GOOGLE_ERROR and clears the purchase and product-change
                // callbacks before the error reaches the caller's callback.
                val error = p1 as PurchasesError
                val b1 = this.target as PurchasesImpl
                val f1 = ErrorCategory.GOOGLE_ERROR
                Log.log(f1, LazyErrorMessage(f1, error, 1))
                b1.clearPurchaseCallbacks()
                b1.clearProductChangeCallback()
                b1.dispatchPurchaseError(this.argument as PurchaseErrorCallback, error)
            }

            9 -> {
                // Case 9 wraps the error and the sync callback in an ErrorAction and hands it to
                // the instance's dispatch.
                val error = p1 as PurchasesError
                val b1 = this.target as PurchasesImpl
                val c1 = this.argument as SyncCallback
                val w = ErrorAction(c1, error, 1)
                b1.dispatch(w)
            }

            10 -> {
                // Case 10 maps the sequence lazily, so the selector mapping runs only as the
                // receiver consumes elements.
                val sequence = p1 as Sequence<Any?>
                val b1 = this.target as (Sequence<Any?>) -> Unit
                val c = this.argument as ProductSelector
                b1.invoke(sequence.map(MappingLambda(c, 1)))
            }

            11 -> {
                // Case 11 fails every waiter queued under the captured list key. Because the entry
                // is removed under the cache's lock, each waiter list is failed only once, and a
                // repeat call with the same key finds null and does nothing.
                val error = p1 as PurchasesError
                val b1 = this.target as CallbackCache
                val c = this.argument as List<*>
                val iterable = synchronized(b1) {
                    val b2 = synchronized(b1) {
                        b1.pending as LinkedHashMap<Any?, Any?>
                    }
                    b2.remove(c) as List<Pair<Any?, Any?>>?
                }
                if (iterable != null) {
                    for (h in iterable) {
                        (h.second as (PurchasesError) -> Unit).invoke(error)
                    }
                }
                Unit
            }

            12 -> {
                // Case 12: on success the purchase token is reported to the purchasing service as
                // FULFILLED. On error the error is only logged and nothing is reported.
                val error = p1 as PurchasesError?
                if (error == null) {
                    val j1 = (this.target as PurchasingClient).fulfillment
                    val token = (this.argument as StoreTransaction).purchaseToken
                    val result = FulfillmentResult.FULFILLED
                    j1 as FulfillmentReporter
                    PurchasingService.notifyFulfillment(token, result)
                } else {
                    Log.logError(error)
                }
            }

            13 -> {
                // Case 13 ignores p1. It logs the stored user id at debug level and then resumes
                // the store with Unit.
                val c = this.argument as String
                val z = LogLevel.DEBUG
                val a = Log.handler
                // The message is written only when the configured level is DEBUG or a more verbose
                // level that sorts before it.
                if (LogSettings.level.compareTo(z) <= 0) {
                    a.debug(
                        TagFormatter.format(z, StringBuilder("[Purchases] - ")),
                        "Block store: User ID: $c stored in Block store."
                    )
                }
                Log.resumeIfActive(this.target as UserIdStore, Unit)
            }

            14 -> {
                // Case 14 hands the error and the captured error callback to the launcher's shared
                // error handling.
                val error = p1 as PurchasesError
                CoroutineLauncher.handleError(
                    this.target as CoroutineLauncher,
                    error,
                    this.argument as (PurchasesError) -> Unit
                )
            }

            15 -> {
                // Case 15 logs the creation error, notifies the calculation's listener if one is
                // set, and finally passes the same error to the receiver.
                val error = p1 as PurchasesError
                Log.handler.error(
                    String.format("Error computing offline CustomerInfo. Will return original error. Creation error: %s", error),
                    null
                )
                val d1 = (this.target as OfflineCalculation).listener
                d1?.onFailure(error)
                (this.argument as ErrorReceiver).invoke(error)
            }

            16 -> {
                // Case 16 turns the non-pending transactions into receipt entries, one per product
                // id, and sends them to the sink. PENDING transactions are left out.
                val map = p1 as Map<String, StoreTransaction>
                val list = ArrayList<StoreTransaction>()
                for (o2 in map.values) {
                    if (o2.purchaseState != PurchaseState.PENDING) {
                        list.add(o2)
                    }
                }
                val c = this.argument as ProductDetailsCache
                val list1 = ArrayList<ReceiptInfo>()
                for (m in list) {
                    val c1 = m.type
                    val date: Date? = when (c1) {
                        // Subscriptions get a date one day after now, so a current time T in
                        // milliseconds becomes T + 86,400,000. Every other product type gets null.
                        ProductType.SUBS -> {
                            val time = Date().time
                            val tomorrow = TimeUnit.DAYS.toMillis(1L) + time
                            Date(tomorrow)
                        }

                        else -> null
                    }
                    val b1 = m.productIds
                    val list2 = b1.map { s1 ->
                        val detail = c.details[s1]
                        val s2 = detail?.planId
                        val list3 = detail?.extras ?: emptyList()
                        ReceiptInfo(s1, s2, m, list3, date)
                    }
                    list1.addAll(list2)
                }
                (this.target as ProductListSink).invoke(list1)
            }

            17 -> {
                // Case 17 logs the throwable, closes the queue, and then drains every message
                // still queued so that no sender is left waiting.
                val e = p1 as Throwable?
                (this.target as ErrorLogger).invoke(e)
                val d1 = (this.argument as MessageActor).queue
                d1.closeOrCancel(e, false)
                // Take every update still queued and fail it.
                do {
                    // The result starts as failed, which means nothing was received on this pass.
                    var a2: Any? = ChannelResults.failed
                    val c1 = MessageChannel.RECEIVERS
                    val received = c1.get(d1)
                    val b1 = MessageChannel.SENDERS_AND_STATUS
                    val sendersAndStatus = b1.get(d1)
                    run receive@{
                        // Receiving is only tried while the channel is not closed for receiving
                        // and the receive counter is below the low 60 bits of the senders word,
                        // that is, while some send has not yet been matched.
                        if (!d1.isClosed(sendersAndStatus, true)) {
                            if (received < (sendersAndStatus and MessageChannel.COUNT_MASK)) {
                                val k1 = ChannelSymbols.INTERRUPTED
                                var k2 = MessageChannel.RECEIVE_SEGMENT.get(d1)
                                while (!d1.isClosed(b1.get(d1), true)) {
                                    // Each attempt claims the next cell index. Dividing by
                                    // SEGMENT_SIZE gives the segment id, and the remainder gives
                                    // the cell within that segment.
                                    val index = c1.getAndIncrement(d1)
                                    val l1 = ChannelSymbols.SEGMENT_SIZE
                                    val l2 = index / l1
                                    val i2 = (index % l1).toInt()
                                    if (k2.id != l2) {
                                        // If the segment can't be found, the loop moves on and
                                        // claims a new index.
                                        val k3 = d1.findSegment(l2, k2) ?: continue
                                        k2 = k3
                                    }
                                    val o3 = d1.updateCellReceive(k2, i2, index, k1)
                                    // On SUSPEND the pass ends with the result still failed, and
                                    // that stops the draining loop.
                                    if (o3 === ChannelSymbols.SUSPEND) {
                                        (k1 as? Waiter)?.invokeOnCancellation(k2, i2)
                                        d1.onReceiveSuspended(index)
                                        k2.onSlotCleaned()
                                        return@receive
                                    }
                                    // Any outcome other than FAILED is the received element.
                                    // SUSPEND_NO_WAITER can't occur because an interrupt marker
                                    // was passed as the waiter.
                                    if (o3 !== ChannelSymbols.FAILED) {
                                        if (o3 === ChannelSymbols.SUSPEND_NO_WAITER) {
                                            throw IllegalStateException("unexpected")
                                        }
                                        k2.cleanPrev()
                                        a2 = o3
                                        return@receive
                                    }
                                    // A FAILED cell is skipped. Earlier segments are cleaned only
                                    // while this index is still below the senders count.
                                    if (index < d1.sendersCount()) {
                                        k2.cleanPrev()
                                    }
                                }
                                // Once the channel is closed for receiving, the result becomes a
                                // closed result that carries the close cause.
                                a2 = ClosedResult(d1.closeCause())
                            }
                        } else {
                            a2 = ClosedResult(d1.closeCause())
                        }
                    }
                    // A failed result becomes null and ends the loop. Any other result is treated
                    // as an update message whose ack is completed exceptionally, using e or a new
                    // cancellation exception when e is null, and then the loop tries again.
                    if (a2 is FailedResult) {
                        a2 = null
                    }
                    val x: Unit? = if (a2 != null) {
                        (a2 as UpdateMessage).ack.completeExceptionally(
                            e ?: CancellationException("DataStore scope was cancelled before updateData could complete")
                        )
                        Unit
                    } else {
                        null
                    }
                } while (x != null)
            }

            18 -> {
                // Case 18 clears the coordinator's job under its lock, but only if the job is
                // still this one, so a newer job stored in the meantime is kept.
                val b1 = this.target as StoreCoordinator
                val e1 = b1.lock
                val c = this.argument as CompletionState<*>
                synchronized(e1) {
                    if (b1.job === c) {
                        b1.job = null
                    }
                }
            }

            19 -> {
                // Case 19 stores the token against the transaction's store user id.
                val token = p1 as String
                (this.target as ResponseTracker).tokenCache.store(token, (this.argument as StoreTransaction).storeUserId)
            }

            20 -> {
                // Case 20 converts the purchase with the given type, leaving the four optional
                // fields null, and passes the transaction on.
                val type = p1 as ProductType
                (this.target as ProductCallback).invoke(
                    PurchaseMapping.toStoreTransaction(
                        this.argument as Purchase,
                        type,
                        null,
                        null,
                        null,
                        null
                    )
                )
            }

            21 -> {
                // Case 21 launches the purchase flow on the captured activity. A response code of
                // 0 counts as OK.
                val a = p1 as BillingConnection
                // Only a launch result that is not OK gets logged.
                val f = a.launchFlow(this.target as Activity, this.argument as BillingFlowParams)
                    .takeIf { it.responseCode != BillingClient.BillingResponseCode.OK }
                f?.let {
                    val f1 = ErrorCategory.GOOGLE_ERROR
                    Log.log(f1, LazyErrorMessage(f1, it, 1))
                }
            }

            22 -> {
                // Case 22 puts the captured items first, so capturing [a, b] and receiving [c]
                // delivers [a, b, c].
                val list = p1 as List<Any?>
                (this.target as (List<Any?>) -> Unit).invoke((this.argument as List<Any?>) + list)
                Unit
            }

            23 -> {
                // Case 23 reports whether any transaction in the map has the captured purchase
                // token. An empty map reports false.
                val map = p1 as Map<*, *>
                val b1 = this.target as (Boolean) -> Unit
                val collection = map.values
                val c = this.argument as String
                var found = false
                if (collection.isEmpty().not()) {
                    val iterator = collection.iterator()
                    while (iterator.hasNext()) {
                        if ((iterator.next() as StoreTransaction).purchaseToken == c) {
                            found = true
                            break
                        }
                    }
                }
                b1.invoke(found)
                Unit
            }

            24 -> {
                // Case 24 maps the configured product type to a query string. Any type other than
                // INAPP or SUBS falls back to "inapp".
                val s1 = "inapp"
                val a = p1 as BillingConnection
                val b1 = this.target as PurchaseQuery
                val d1 = b1.config.productType
                val s2: String? = when (d1) {
                    ProductType.INAPP -> "inapp"
                    ProductType.SUBS -> "subs"
                    else -> null
                }
                try {
                    PurchaseQuery.runQuery(b1, a, s2 ?: s1, this.argument as Set<String>, QueryResponseHandler(b1, 0))
                } catch (k1: BillingException) {
                    val i2 = b1.onError
                    val t0 = StoreErrorCode.StoreProblemError
                    val cause = k1.cause
                    val m = StringBuilder().append(k1.message).append(": ")
                        .append(cause?.message).toString()
                    i2.invoke(PurchasesError(t0, m))
                }
                Unit
            }

            25 -> {
                // Case 25 merges the captured map with the new one. When both have the same key,
                // the new map's entry wins.
                val map = p1 as Map<Any?, Any?>
                val b1 = this.target as PurchaseQuery
                val map1 = (this.argument as Map<Any?, Any?>) + map
                (b1.onSuccess as (Map<Any?, Any?>) -> Unit).invoke(map1)
            }

            26 -> {
                // Case 26 resolves which offering to return for the placement id held in target.
                // It then replies either with that offering or with null.
                val f0 = p1 as OfferingsResponse
                val c = this.argument as MethodResultWrapper
                val b1 = this.target as String
                val c1 = f0.placementData
                val offeringData: OfferingData? = c1?.let {
                    // An explicit placement entry wins; a placement mapped to nothing gets no fallback.
                    val placements = it.offeringIdsByPlacement
                    val b01 = placements[b1]?.let { id -> f0.offeringById(id) }
                    val a1 = it.fallbackOfferingId?.let { id -> f0.offeringById(id) }
                    // For example, with placements {home→o1} and fallback o2: "home" yields o1, or
                    // null if o1 is not found; "other" yields o2; and with no placement data at
                    // all the result is null.
                    val containsKey = placements.containsKey(b1)
                    var chosen = b01
                    if (chosen == null) {
                        chosen = if (containsKey) null else a1
                    }
                    chosen?.let { offering -> OfferingContexts.withPlacement(offering, b1, f0.targeting) }
                }
                // With no offering the reply is success(null). Otherwise a task on the hybrid
                // scope builds and sends the reply.
                if (offeringData != null) {
                    val b = ResultCallback(c, 1)
                    Launcher.launch(HybridUtils.scope, OfferingTask(b, offeringData, null))
                } else {
                    c.result.success(null)
                }
            }

            27 -> {
                // Case 27 replies with the product id, the customer info map and a transaction map
                // built from the captured transaction.
                val map = p1 as Map<*, *>
                val b1 = this.target as ResultReplier
                val c = this.argument as StoreTransaction
                // productIds must not be empty, because both [0] and first() throw on an empty
                // list.
                val o2 = c.productIds[0]
                val h = Pair("productIdentifier", o2)
                val d1 = c.purchaseTime
                val token = c.purchaseToken
                val a1 = c.orderId
                // The transaction identifier is the order id. If that is missing, Amazon purchases
                // use the purchase token and all other purchases get null.
                val s1 = a1 ?: if (c.source == StoreSource.AMAZON_PURCHASE) token else null
                val o3 = c.productIds.first()
                val h1 = Pair("purchaseDateMillis", d1)
                // The purchase time is sent both as raw milliseconds and as a date formatted by
                // HybridUtils.
                val s2 = HybridUtils.formatDate(Date(d1))
                val h2 = Pair("purchaseDate", s2)
                val h3 = Pair("purchaseToken", token)
                val s3 = c.originalJson.toString()

                val map1 = mapOf(
                    Pair("transactionIdentifier", s1),
                    Pair("productIdentifier", o3),
                    h1,
                    h2,
                    h3,
                    Pair("originalJson", s3),
                    Pair("signature", c.signature)
                )
                b1.reply(
                    mapOf(
                        h,
                        Pair("customerInfo", map),
                        Pair("transaction", map1)
                    )
                )
            }

            else -> {
                // Every caseId not matched above lands here. It replies with the login result's
                // described name and the customer info map.
                val map = p1 as Map<*, *>
                val b1 = this.target as ResultReplier
                val s1 = ResultNames.describe(this.argument as LoginResult)
                b1.reply(mutableMapOf("result" to s1, "customerInfo" to map))
            }
        }
    }
}
