/*
 * Records in one static, thread-safe queue every payload, direct or published, that reaches any
 * instance, so a test thread can poll for what the JMS delivery threads handed over.
 */
package example.qa.controllable;

import java.io.Serializable;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

/** The QA actor: remembers the payloads that every ControllableActor receives, so that a test can see delivery. */
public class ControllableActor implements JmsMessageListener {

    /**
     * Static, so contents build up across venues and tests; tests look for payloads made unique by
     * a random venue id.
     */
    public static final Queue<Serializable> RECEIVED = new ConcurrentLinkedQueue<Serializable>();

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        RECEIVED.add(payload);
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
        RECEIVED.add(payload);
    }
}
