/* Actors: the message actor whose queue holds the data store's pending updates. */
package actors

import messaging.MessageChannel

class MessageActor {
    val queue = MessageChannel()
}
