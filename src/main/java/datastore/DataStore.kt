/* The data store's update messages; ack completes when the update is done or has failed. */
package datastore

import java.util.concurrent.CompletableFuture

class UpdateMessage(val ack: CompletableFuture<Any?> = CompletableFuture())
