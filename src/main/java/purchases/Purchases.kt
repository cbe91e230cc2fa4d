/*
 * The purchases core: errors, customer info, offerings, log levels, and PurchasesImpl with the parts
 * it builds for its user, which fetch from the subscription service's server.
 */
package purchases

import android.app.backup.BackupManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import backend.SubscriptionServer
import fetching.FetchContext
import interfaces.PurchaseErrorCallback
import interfaces.SyncCallback
import models.StoreTransaction

enum class CacheFetchPolicy { FETCH_CURRENT }

/** Ordered from the most verbose level to the least. */
enum class LogLevel { VERBOSE, DEBUG, INFO, ERROR }

enum class ProductType { INAPP, SUBS, UNKNOWN }

enum class StoreErrorCode { StoreProblemError, UnknownBackendError }

data class PurchasesError(val code: StoreErrorCode, val message: String?)

data class ErrorResult(val error: PurchasesError)

data class CustomerInfo(val appUserId: String)

fun interface ProductCallback {
    operator fun invoke(transaction: StoreTransaction)
}

data class OfferingData(val identifier: String, val placementId: String? = null, val targeting: String? = null)

/** A placement mapped to null shows no offering. */
class PlacementData(val offeringIdsByPlacement: Map<String, String?>, val fallbackOfferingId: String?)

class OfferingsResponse(val offerings: List<OfferingData>, val placementData: PlacementData?, val targeting: String?) {
    fun offeringById(id: String) = offerings.find { it.identifier == id }
}

/** Gets a result through callback, whose type the caller picks, or an error through onError. */
class ErrorHandler(val callback: (Nothing) -> Unit, val onError: (PurchasesError) -> Unit)

/** An action in PurchasesLambda's style: caseId picks what is done. */
class ErrorAction(val target: Any?, val argument: Any?, val caseId: Int) : () -> Unit {
    override fun invoke() {
        when (caseId) {
            // Case 1 hands the error to the sync callback.
            1 -> (target as SyncCallback).onError(argument as PurchasesError)
        }
    }
}

/** A log message in PurchasesLambda's style, built only when it is logged. */
class LazyErrorMessage(val target: Any?, val argument: Any?, val caseId: Int) : () -> String {
    override fun invoke() = when (caseId) {
        // Case 1 names the category, then what went wrong: an error or a store's result.
        1 -> "$target: $argument"
        else -> error("No case $caseId")
    }
}

data class PurchasesState(
    val appInBackground: Boolean = true,
    val pendingCallbacks: Map<String, ErrorHandler> = emptyMap(),
    val purchaseCallbacks: Map<String, PurchaseErrorCallback> = emptyMap(),
    val productChangeCallback: PurchaseErrorCallback? = null
)

class StateHolder {
    var state = PurchasesState()

    fun current() = state
}

class IdentityManager(private val userId: String) {
    fun currentUserId() = userId
}

private fun unknownUser(userId: String) = PurchasesError(StoreErrorCode.UnknownBackendError, "Unknown user $userId")

/** Fetches a user's customer info and keeps what the server answered with the context of the fetch. */
class DataFetcher(private val server: SubscriptionServer) {
    val fetched = HashMap<String, Pair<FetchContext, CustomerInfo?>>()

    fun fetch(appInBackground: Boolean, userId: String, context: FetchContext, isRestore: Boolean) {
        fetched[userId] = context to server.customerInfo[userId]
    }
}

class CustomerInfoHelper(private val server: SubscriptionServer) {
    @Suppress("UNCHECKED_CAST")
    fun retrieve(userId: String, policy: CacheFetchPolicy, appInBackground: Boolean, sharing: Boolean, isRestore: Boolean, handler: ErrorHandler) {
        val info = server.customerInfo[userId]
        if (info != null) (handler.callback as (CustomerInfo) -> Unit)(info) else handler.onError(unknownUser(userId))
    }
}

class OfferingsManager(private val server: SubscriptionServer) {
    val cached = HashMap<String, OfferingsResponse>()

    fun fetchAndCache(
        userId: String,
        appInBackground: Boolean,
        onError: ((PurchasesError) -> Unit)?,
        onSuccess: ((OfferingsResponse) -> Unit)?
    ) {
        val offerings = server.offerings[userId]
        if (offerings == null) {
            onError?.invoke(unknownUser(userId))
        } else {
            cached[userId] = offerings
            onSuccess?.invoke(offerings)
        }
    }
}

class PurchasesImpl(context: Context, userId: String, server: SubscriptionServer, private val sharingEnabled: Boolean = false) {
    val stateHolder = StateHolder()
    val identityManager = IdentityManager(userId)
    val dataFetcher = DataFetcher(server)
    val customerInfoHelper = CustomerInfoHelper(server)
    val offeringsManager = OfferingsManager(server)
    val backupManager = BackupManager(context)
    var countryCode: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun isSharingEnabled() = sharingEnabled

    fun updateState(state: PurchasesState) {
        stateHolder.state = state
    }

    @Synchronized fun clearPurchaseCallbacks() = updateState(stateHolder.current().copy(purchaseCallbacks = emptyMap()))

    @Synchronized fun clearProductChangeCallback() = updateState(stateHolder.current().copy(productChangeCallback = null))

    fun dispatchPurchaseError(callback: PurchaseErrorCallback, error: PurchasesError) = dispatch { callback.onError(error) }

    /** Runs action on the main thread. */
    fun dispatch(action: () -> Unit) {
        mainHandler.post(action)
    }
}
