/* The launcher that runs the library's callbacks on the main thread. */
package dispatch

import android.os.Handler
import android.os.Looper
import purchases.PurchasesError

class CoroutineLauncher(private val handler: Handler = Handler(Looper.getMainLooper())) {
    companion object {
        /** Hands the error to onError on the launcher's thread. */
        fun handleError(launcher: CoroutineLauncher, error: PurchasesError, onError: (PurchasesError) -> Unit) {
            launcher.handler.post { onError(error) }
        }
    }
}
