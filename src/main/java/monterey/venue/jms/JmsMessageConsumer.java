/*
 * Gives an actor one listening session per broker of the admin, each consuming the queue named by
 * the actor's id, and turns every JMS message into a call to the actor's onDirectMessage.
 */
package monterey.venue.jms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

/** Hands the messages on an actor's queue, on each of the admin's brokers, to the actor's listener. */
public class JmsMessageConsumer {

    private static final Logger LOG = new LoggerFactory().getLogger(JmsMessageConsumer.class);

    private final JmsAdmin admin;
    private final ActorRef actor;
    private final JmsMessageListener listener;

    public JmsMessageConsumer(JmsAdmin admin, ActorRef actor, JmsMessageListener listener) {
        this.admin = admin;
        this.actor = actor;
        this.listener = listener;
    }

    public void start(boolean resume) throws JMSException {
        LOG.debug("Starting comms of actor %s (resume=%s)", actor.getId(), resume);
        // Sessions come from createActorSession, so closeActorComms on this actor closes all of
        // them.
        for (final BrokerId broker : admin.getBrokers()) {
            Session session = admin.createActorSession(actor, broker);
            // The lambda captures the broker, so the actor learns which broker each message came
            // through.
            session.createConsumer(session.createQueue(actor.getId())).setMessageListener(message -> deliver(broker, message));
        }
    }

    private void deliver(BrokerId broker, Message message) {
        try {
            Map<String, Object> properties = new HashMap<String, Object>();
            // Every message property is copied into a plain map for the listener.
            for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                properties.put(name, message.getObjectProperty(name));
            }
            // The message must carry SENDER_PROPERTY, as JmsMessageProducer sets it; when it is
            // absent, the null id makes the BasicActorRef constructor throw NullPointerException,
            // which this catch does not take.
            BasicActorRef sender = new BasicActorRef(message.getStringProperty(JmsMessageProducer.SENDER_PROPERTY));
            // Only ObjectMessages are expected here, and any other message type throws
            // ClassCastException.
            listener.onDirectMessage(broker, sender, ((ObjectMessage) message).getObject(), properties);
        }
        catch (JMSException e) {
            // A JMSException raised while reading the properties or the payload is logged, and the
            // listener is not called for that message.
            LOG.error(e, "Error delivering message to actor %s", actor.getId());
        }
    }
}
