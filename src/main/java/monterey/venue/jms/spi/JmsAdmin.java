package monterey.venue.jms.spi;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * The brokers that a venue talks to, with one JMS connection to each, opened on first use.
 * A subclass gives the {@link ConnectionFactory} of its broker type.
 */
public abstract class JmsAdmin {

    /** The packages whose classes the venue deserializes as message payloads; payloads of other classes are refused. */
    protected static final List<String> TRUSTED_PACKAGES = ImmutableList.of("java.lang", "java.util");

    /**
     * Kept in insertion order, so the first broker added is the one JmsMessageProducer sends on;
     * adding a duplicate changes nothing.
     */
    private final Set<BrokerId> brokers = new LinkedHashSet<BrokerId>();
    /**
     * One connection per broker, shared by every session made on it.
     */
    private final Map<BrokerId, Connection> connections = new HashMap<BrokerId, Connection>();
    /**
     * An actor holds one session per broker, all kept here for closeActorComms; keys match by id
     * and class.
     */
    private final ListMultimap<ActorRef, Session> actorSessions = ArrayListMultimap.create();

    protected abstract ConnectionFactory newConnectionFactory(BrokerId broker);

    public synchronized void addBroker(BrokerId broker) {
        brokers.add(broker);
    }

    public synchronized List<BrokerId> getBrokers() {
        // A copy, so callers can iterate while brokers are being added.
        return ImmutableList.copyOf(brokers);
    }

    public synchronized Session createSession(BrokerId broker) throws JMSException {
        Connection connection = connections.get(broker);
        if (connection == null) {
            connection = newConnectionFactory(broker).createConnection();
            try {
                // Started at once so that consumers receive messages; on failure it is closed and
                // not cached, so the next call tries again.
                connection.start();
            }
            catch (JMSException e) {
                connection.close();
                throw e;
            }
            connections.put(broker, connection);
        }
        // Each call gives a new non-transacted, auto-acknowledging session.
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** A session for the actor's comms, closed by {@link #closeActorComms(ActorRef)}. */
    public synchronized Session createActorSession(ActorRef actor, BrokerId broker) throws JMSException {
        Session result = createSession(broker);
        actorSessions.put(actor, result);
        return result;
    }

    /** Closes the actor's comms, so that what is left on its queue goes to its next consumer. */
    public synchronized void closeActorComms(ActorRef actor) throws JMSException {
        JMSException failure = null;
        // The sessions are removed even if one fails to close; every one is tried, and the last
        // failure is thrown. An unknown actor closes nothing.
        for (Session session : actorSessions.removeAll(actor)) {
            try {
                session.close();
            }
            catch (JMSException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public synchronized void shutdown() throws JMSException {
        // Closing a connection closes its sessions, so actor sessions are just forgotten here.
        actorSessions.clear();
        JMSException failure = null;
        for (Connection connection : connections.values()) {
            try {
                connection.close();
            }
            catch (JMSException e) {
                failure = e;
            }
        }
        // Cleared even after a failure, so a later createSession opens fresh connections.
        connections.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
