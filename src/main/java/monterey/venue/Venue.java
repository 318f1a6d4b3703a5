/*
 * Hosts actors, keeps them in a map by actor id, and exposes itself as an MBean so that a manager
 * can create actors over JMX. A venue is built with a Builder, then registered with protoStart or
 * start, and finally torn down with shutdown. createActor asks the named factory for a listener
 * and, when a JmsAdmin is set, starts a JmsMessageConsumer that feeds the actor's queue to that
 * listener. The admin owns the actor sessions; shutdown closes them per actor before it closes the
 * admin.
 */
package monterey.venue;

import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.google.common.base.Throwables;

import monterey.actor.factory.ActorFactoryRegistry;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.JmsMessageConsumer;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * Hosts actors, made by its actor factories, and carries their messages through its {@link JmsAdmin}.
 * It is managed over JMX as monterey:type=Venue,id=[venue id without '-'].
 */
public class Venue implements VenueMBean {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    /**
     * Only the id is required; the registry defaults to an empty one, and the admin may stay null.
     */
    public static class Builder {
        private final VenueId id;
        private ActorFactoryRegistry actorFactoryRegistry = new ActorFactoryRegistry();
        private JmsAdmin jmsAdmin;

        private Builder(VenueId id) {
            this.id = checkNotNull(id, "id");
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry val) {
            actorFactoryRegistry = checkNotNull(val, "actorFactoryRegistry");
            return this;
        }

        public Builder jmsAdmin(JmsAdmin val) {
            // Null is accepted and means that actors are created and tracked but receive no
            // messages.
            jmsAdmin = val;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }

    public static Builder builder(VenueId id) {
        return new Builder(id);
    }

    private final VenueId id;
    private final ActorFactoryRegistry actorFactoryRegistry;
    private final JmsAdmin jmsAdmin;
    /**
     * Keyed by actor id; the listeners put here are the ones that receive delivered messages.
     */
    private final Map<String, JmsMessageListener> actors = new ConcurrentHashMap<String, JmsMessageListener>();
    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    /**
     * Set only while registered, so shutdown can tell whether there is anything to unregister.
     */
    private ObjectName objectName;

    private Venue(Builder builder) {
        id = builder.id;
        actorFactoryRegistry = builder.actorFactoryRegistry;
        jmsAdmin = builder.jmsAdmin;
    }

    public VenueId getId() {
        return id;
    }

    /** Registers the venue's MBean. */
    public synchronized void protoStart() {
        try {
            // Dashes are removed from the id, so "venue-ab12" is registered as
            // monterey:type=Venue,id=venueab12.
            objectName = new ObjectName("monterey:type=Venue,id=" + id.getId().replaceAll("-", ""));
            mbeanServer.registerMBean(this, objectName);
        }
        catch (JMException e) {
            // A registration failure, such as a name that is already registered, is rethrown
            // unchecked.
            throw Throwables.propagate(e);
        }
        LOG.info("Venue %s started, managed as %s", id, objectName);
    }

    public void start() {
        // Each of start and protoStart registers the MBean, so a venue calls only one of them and
        // only once.
        protoStart();
    }

    @Override
    public String[] getActorIds() {
        // Returns a snapshot of the keys at this moment; actors created later are not included.
        return actors.keySet().toArray(new String[0]);
    }

    @Override
    public void createActor(String transitionId, String actorId, String factoryName, String actorType, String displayName,
            String segmentId, Map<String, ?> configuration, boolean resume) throws Exception {
        LOG.info("Venue %s creating actor %s (%s, type %s from factory %s, segment %s, configuration %s, resume=%s) in transition %s",
                id, actorId, displayName, actorType, factoryName, segmentId, configuration, resume, transitionId);
        // The transition, display name, segment and configuration are only logged; the factory and
        // the type alone choose the actor.
        JmsMessageListener actor = actorFactoryRegistry.getFactory(factoryName).newActor(actorType);
        // A second actor with the same id replaces this entry, and because BasicActorRef compares
        // by id, closeActorComms then closes the sessions of both actors together.
        actors.put(actorId, actor);
        if (jmsAdmin != null) {
            BasicActorRef actorRef = new BasicActorRef(actorId);
            try {
                // resume is passed through to the consumer, which only logs it.
                new JmsMessageConsumer(jmsAdmin, actorRef, actor).start(resume);
            }
            catch (Exception e) {
                // Sessions already opened for earlier brokers stay registered under the actor, so
                // they are closed here before the failure is rethrown.
                actors.remove(actorId);
                jmsAdmin.closeActorComms(actorRef);
                throw e;
            }
        }
    }

    /** Closes the actors' comms and the admin, and unregisters the MBean. */
    public synchronized void shutdown(TransitionId transitionId) throws Exception {
        LOG.info("Venue %s shutting down in transition %s", id, transitionId);
        // Clearing the name makes a second shutdown skip the unregistration.
        if (objectName != null) {
            mbeanServer.unregisterMBean(objectName);
            objectName = null;
        }
        if (jmsAdmin != null) {
            // The actors' comms are closed before the admin closes its connections.
            for (String actorId : actors.keySet()) {
                jmsAdmin.closeActorComms(new BasicActorRef(actorId));
            }
            jmsAdmin.shutdown();
        }
        actors.clear();
    }
}
