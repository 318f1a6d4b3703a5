/*
 * Starts Main with broker options and a random venue id, waits for the venue MBean to appear,
 * creates a ControllableActor through a JMX invoke, and sends messages to it from a separate
 * JmsAdmin. One case lets the venue use Qpid on port 25672, and the other starts its own ActiveMQ
 * broker on port 61626. Each run checks that a trusted String payload arrives and that a payload
 * of an untrusted class does not.
 */
package monterey.venue.pojo;

import static org.testng.Assert.assertFalse;

import com.google.common.base.Predicates;
import com.google.common.collect.ObjectArrays;

import example.qa.controllable.ControllableActor;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import joptsimple.OptionSet;

import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.jms.JmsMessageProducer;
import monterey.venue.jms.activemq.ActiveMqAdmin;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.qpid.QpidAdmin;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

import org.testng.annotations.Test;

/** A venue started by Main hosts an actor, created over JMX, that receives a message sent to it. */
public class MainTest {

    private static final String STRING = String.class.getName();
    /**
     * Lists the parameter types of createActor in order (six Strings, a Map and a boolean), which
     * MBeanServer.invoke needs in order to pick the operation.
     */
    private static final String[] CREATE_ACTOR_SIGNATURE = { STRING, STRING, STRING, STRING, STRING, STRING, Map.class.getName(), "boolean" };

    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @Test(timeOut = 60000)
    public void testActorReceivesMessageThroughEmbeddedQpid() throws Exception {
        assertActorReceivesMessage(new QpidAdmin(), "amqp://localhost:25672", "--brokerType=qpid", "--brokerPort=25672");
    }

    @Test(timeOut = 60000)
    public void testActorReceivesMessageThroughExternalActiveMq() throws Exception {
        // The test starts this broker without JMX and shuts it down only after the venue has been
        // shut down in assertActorReceivesMessage.
        ActiveMqBroker broker = new ActiveMqBroker.ActiveMqBrokerFactory().newBroker(61626, -1);
        broker.start();
        try {
            assertActorReceivesMessage(new ActiveMqAdmin(), "tcp://localhost:61626", "--brokerConfig=external", "--brokerPort=61626");
        }
        finally {
            broker.shutdown();
        }
    }

    private void assertActorReceivesMessage(JmsAdmin senderAdmin, String brokerUrl, String... options) throws Exception {
        String venueId = "venue-" + IdGenerator.makeRandomId(8);
        final Main main = new Main();
        // The venue id and the connection URL are appended to each case's own options.
        final OptionSet parsed = main.parse(ObjectArrays.concat(options, new String[] { "--venueId=" + venueId, "--connectionUrl=" + brokerUrl }, String.class));
        // main.start runs on its own thread; the test waits for the MBean rather than for start to
        // return.
        new Thread(() -> main.start(parsed)).start();
        try {
            // The name is built the same way Venue.protoStart builds it, with the dashes removed
            // from the id.
            ObjectName venue = new ObjectName("monterey:type=Venue,id=" + venueId.replaceAll("-", ""));
            TestUtils.assertEventually(() -> mbs.isRegistered(venue), Predicates.equalTo(true), "Venue MBean not registered", 20000);
            // The factory name is "pojo", and getFactory rejects any name that has no registered
            // factory; the actor id "actor" is also the name of the queue the message goes to.
            mbs.invoke(venue, "createActor", new Object[] { "1", "actor", "pojo", ControllableActor.class.getName(), "actor", "actor", Collections.emptyMap(), false },
                    CREATE_ACTOR_SIGNATURE);

            String payload = "hello " + venueId;
            // The untrusted payload is sent first, on the same session and to the same queue, so
            // JMS ordering means it has been handled by the time the String arrives.
            URI untrusted = URI.create("urn:" + venueId); // not of java.lang or java.util: the venue must not deserialize it
            senderAdmin.addBroker(new BrokerId(brokerUrl));
            JmsMessageProducer producer = new JmsMessageProducer(senderAdmin, new BasicActorRef("tester"));
            producer.sendTo(new BasicActorRef("actor"), untrusted);
            producer.sendTo(new BasicActorRef("actor"), payload);
            // The payload includes the random venue id, so it cannot be confused with one left in
            // the static queue by another test.
            TestUtils.assertEventually(() -> ControllableActor.RECEIVED.contains(payload), Predicates.equalTo(true), "Actor did not receive " + payload, 10000);
            // The venue refuses to deserialize the URI; JmsMessageConsumer logs the JMSException,
            // and the actor is never called.
            assertFalse(ControllableActor.RECEIVED.contains(untrusted), "Actor received an untrusted payload");
        }
        finally {
            // Closing the sender's connections before shutting down Main keeps the broker free of
            // this test's clients once the venue stops.
            senderAdmin.shutdown();
            main.shutdown();
        }
    }
}
