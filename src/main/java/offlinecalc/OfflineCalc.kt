/* The offline customer info calculation, whose listener hears when it fails. */
package offlinecalc

import listeners.FailureListener

class OfflineCalculation {
    var listener: FailureListener? = null
}
