/* Bridge callbacks in PurchasesLambda's style: caseId picks what is done with the value. */
package bridge

import plugin.MethodResultWrapper

class ResultCallback(val target: Any?, val caseId: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (caseId) {
            // Case 1 replies to the plugin host with the value.
            1 -> (target as MethodResultWrapper).result.success(p1)
        }
    }
}
