/*
 * Defines the callbacks through which an actor receives messages, with the broker they came
 * through, the sender, the payload and a copy of the message properties.
 */
package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/** Takes the messages that reach an actor. */
public interface JmsMessageListener {

    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties);

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties);
}
