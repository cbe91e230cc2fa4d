/* Replies to the hybrid plugin host, as the host hands them in. */
package reply

fun interface ResultReplier {
    fun reply(map: Map<String, Any?>)
}
