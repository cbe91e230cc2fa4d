/* Async plumbing: job states, a launcher that runs tasks on a scope, a store's wait and waiters. */
package async

import messaging.ChannelSegment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A finished or running job, whose result completes when the job does. */
class CompletionState<T>(val result: CompletableFuture<T>) {
    fun completedValue(): T {
        check(result.isDone) { "The job has not completed yet" }
        return result.join()
    }
}

object Launcher {
    fun launch(scope: Executor, task: Runnable) = scope.execute(task)
}

/** A store that waits until its user id has been stored; waiting completes with the resume value. */
class UserIdStore {
    val waiting = CompletableFuture<Any?>()
}

/** Something that waits in a channel cell and must learn when that cell is given up. */
interface Waiter {
    fun invokeOnCancellation(segment: ChannelSegment, index: Int)
}
