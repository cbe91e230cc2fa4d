/* Billing: the error a store query throws, and the tracker that remembers each token's store user. */
package billing

class BillingException(message: String, cause: Throwable?) : Exception(message, cause)

class TokenCache {
    val storeUserIds = HashMap<String, String?>()

    fun store(token: String, storeUserId: String?) {
        storeUserIds[token] = storeUserId
    }
}

class ResponseTracker {
    val tokenCache = TokenCache()
}
