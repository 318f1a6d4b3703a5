/*
 * Sends ObjectMessages stamped with the sender's id to the queues named by target actor ids. It
 * uses one session and one producer, both opened lazily.
 */
package monterey.venue.jms;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.JmsAdmin;

/** Sends messages from an actor to other actors' queues, on the admin's first broker. */
public class JmsMessageProducer {

    /** The message property that carries the sender's id. */
    public static final String SENDER_PROPERTY = "senderId";

    private final JmsAdmin admin;
    private final ActorRef sender;
    private Session session;
    private MessageProducer producer;

    public JmsMessageProducer(JmsAdmin admin, ActorRef sender) {
        this.admin = admin;
        this.sender = sender;
    }

    public synchronized void sendTo(ActorRef target, Serializable payload) throws JMSException {
        // The session is opened on the first send, on the first broker the admin lists; an admin
        // with no brokers makes get(0) throw IndexOutOfBoundsException.
        if (session == null) {
            session = admin.createSession(admin.getBrokers().get(0));
            // A null destination lets this single producer send to any queue, because the
            // destination is given with each send.
            producer = session.createProducer(null);
            // Non-persistent delivery means the broker does not store these messages to disk.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        }
        ObjectMessage message = session.createObjectMessage(payload);
        message.setStringProperty(SENDER_PROPERTY, sender.getId());
        // The session is opened with createSession rather than createActorSession, so
        // closeActorComms leaves it open and only the admin's shutdown closes it.
        producer.send(session.createQueue(target.getId()), message);
    }
}
