/* The hybrid plugin host's reply, as the host hands it in. */
package plugin

class MethodResultWrapper(val result: Result) {
    fun interface Result {
        fun success(value: Any?)
    }
}
