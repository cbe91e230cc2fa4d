/*
 * The channel behind MessageActor: an unbounded queue of update messages in linked segments of
 * cells. Senders and receivers each claim cell indices from a counter of their own; the senders'
 * word holds the send count in its low 60 bits and the close status above them.
 */
package messaging

import datastore.UpdateMessage
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

object ChannelSymbols {
    const val SEGMENT_SIZE = 32

    /** The waiter of a receive that must not wait; it stays in the cell it gave up. */
    val INTERRUPTED = Any()
    val SUSPEND = Any()
    val FAILED = Any()
    val SUSPEND_NO_WAITER = Any()
}

open class FailedResult

class ClosedResult(val cause: Throwable?) : FailedResult()

object ChannelResults {
    val failed = FailedResult()
}

class ChannelSegment(val id: Long, @Volatile var prev: ChannelSegment?) {
    val next = AtomicReference<ChannelSegment?>()
    val cells = AtomicReferenceArray<Any?>(ChannelSymbols.SEGMENT_SIZE)

    /** A cell given up keeps only a marker, and cleanPrev frees whole segments, so nothing is released here. */
    fun onSlotCleaned() {}

    /** Drops the link back, so that segments every receiver has passed can be freed. */
    fun cleanPrev() {
        prev = null
    }
}

class MessageChannel {
    @Volatile @JvmField var receivers = 0L
    @Volatile @JvmField var sendersAndStatus = 0L
    @Volatile @JvmField var receiveSegment = ChannelSegment(0, null)
    @Volatile private var sendSegment = receiveSegment
    @Volatile private var cause: Throwable? = null

    /** Queues message; false, and nothing counted, when the channel is closed. A cell a receiver gave up is passed over. */
    fun send(message: UpdateMessage): Boolean {
        while (true) {
            val start = sendSegment
            val word = sendersAndStatus
            if (isClosed(word, false)) return false
            if (!SENDERS_AND_STATUS.compareAndSet(this, word, word + 1)) continue
            val index = word and COUNT_MASK
            val segment = segmentAt(index / ChannelSymbols.SEGMENT_SIZE, start)
            sendSegment = segment
            if (segment.cells.compareAndSet((index % ChannelSymbols.SEGMENT_SIZE).toInt(), null, message)) return true
        }
    }

    /** Closes once, with cause; a cancel also gives up the messages not yet received. */
    fun closeOrCancel(cause: Throwable?, cancel: Boolean): Boolean = synchronized(this) {
        if (sendersAndStatus ushr 60 != 0L) return false
        this.cause = cause
        SENDERS_AND_STATUS.getAndAdd(this, (if (cancel) CANCELLED else CLOSED) shl 60)
        true
    }

    /** Closed for receive only once every message sent before the close is taken, or on cancel. */
    fun isClosed(word: Long, forReceive: Boolean): Boolean {
        val status = word ushr 60
        return status != 0L && (!forReceive || status == CANCELLED || receivers >= (word and COUNT_MASK))
    }

    fun sendersCount() = sendersAndStatus and COUNT_MASK

    fun closeCause() = cause

    /** The segment with id, found from start on; receivers move on to it. */
    fun findSegment(id: Long, start: ChannelSegment): ChannelSegment? =
        segmentAt(id, start).also { found -> RECEIVE_SEGMENT.accumulateAndGet(this, found) { a, b -> if (a.id < b.id) b else a } }

    private fun segmentAt(id: Long, start: ChannelSegment): ChannelSegment {
        var segment = start
        while (segment.id < id) {
            val last = segment
            segment = last.next.get() ?: last.next.run { compareAndSet(null, ChannelSegment(last.id + 1, last)); get()!! }
        }
        return segment
    }

    /**
     * Receive number r takes its cell: the message if it is there. A cell given up, or whose sender
     * has not written it yet, is FAILED (that sender then takes another cell). When no send is
     * left for it, waiter stays in the cell (SUSPEND), or with no waiter SUSPEND_NO_WAITER.
     */
    fun updateCellReceive(segment: ChannelSegment, index: Int, r: Long, waiter: Any?): Any? {
        while (true) {
            val state = segment.cells.get(index)
            when {
                state is UpdateMessage -> return state
                state != null -> return ChannelSymbols.FAILED
                r < sendersCount() -> if (segment.cells.compareAndSet(index, null, ChannelSymbols.FAILED)) return ChannelSymbols.FAILED
                waiter == null -> return ChannelSymbols.SUSPEND_NO_WAITER
                segment.cells.compareAndSet(index, null, waiter) -> return ChannelSymbols.SUSPEND
            }
        }
    }

    /** An unbounded channel has no buffer to grow when a receiver waits, so nothing is done. */
    fun onReceiveSuspended(r: Long) {}

    companion object {
        const val COUNT_MASK = (1L shl 60) - 1
        private const val CLOSED = 1L
        private const val CANCELLED = 2L
        val RECEIVERS: AtomicLongFieldUpdater<MessageChannel> =
            AtomicLongFieldUpdater.newUpdater(MessageChannel::class.java, "receivers")
        val SENDERS_AND_STATUS: AtomicLongFieldUpdater<MessageChannel> =
            AtomicLongFieldUpdater.newUpdater(MessageChannel::class.java, "sendersAndStatus")
        val RECEIVE_SEGMENT: AtomicReferenceFieldUpdater<MessageChannel, ChannelSegment> =
            AtomicReferenceFieldUpdater.newUpdater(MessageChannel::class.java, ChannelSegment::class.java, "receiveSegment")
    }
}
