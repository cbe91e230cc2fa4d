/* Coordination: the store coordinator's current job, guarded by its lock. */
package coordination

import async.CompletionState

class StoreCoordinator {
    val lock = Any()
    var job: CompletionState<*>? = null
}
