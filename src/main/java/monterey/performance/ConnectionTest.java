/*
 * Measures how long direct messages to one actor take to reach a second consumer after the first
 * consumer's comms for that actor are closed, on a broker chosen by name. main selects the broker,
 * start creates and starts it with three admin connections, test runs the timing, and shutdown
 * runs in a finally. During test, a background thread sends 100 integers to the actor. Meanwhile
 * the main thread waits for the first consumer to receive one, closes it, starts a second
 * consumer, waits for its first message and prints the elapsed times to stderr.
 */
package monterey.performance;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageConsumer;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsMessageProducer;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.qpid.QpidBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

public class ConnectionTest {
    private static final String ACTIVE_MQ = "activemq";
    private static final String QPID = "qpid";
    
    private Broker broker;
    private JmsAdmin one;
    private JmsAdmin two;
    private JmsAdmin send;
    private BasicActorRef actorRef;
    private BasicActorRef senderRef;
    private final CountDownLatch allMessagesSent = new CountDownLatch(1);

    /**
     * Matching ignores case, so "ActiveMQ" or "QPID" are accepted. Any other value, including
     * null, for which equalsIgnoreCase returns false, throws IllegalArgumentException.
     */
    public void start(String broker) throws Exception {
        if (ACTIVE_MQ.equalsIgnoreCase(broker)) {
            start(new ActiveMqBroker.ActiveMqBrokerFactory());
        } else if (QPID.equalsIgnoreCase(broker)) {
            start(new QpidBroker.QpidBrokerFactory());
        } else {
            throw new IllegalArgumentException(broker);
        }
    }
    
    /**
     * Three separate admins are built from the same broker id: one and two back the two consumers
     * and send backs the producer. This must run before test, which uses all three fields and both
     * actor refs.
     */
    public void start(Broker.BrokerFactory<?,?> factory) throws Exception {
        broker = factory.newBroker();
        BrokerId id = broker.getId();
        broker.start();
        one = factory.newJmsAdmin(id);
        two = factory.newJmsAdmin(id);
        send = factory.newJmsAdmin(id);
        
        actorRef = new BasicActorRef("myref");
        senderRef = new BasicActorRef("mysenderref");
    }

    /**
     * Only send is checked because start assigns one, two and send together after the broker has
     * started. If start failed earlier, only the broker, when it was created, is shut down.
     */
    public void shutdown() throws Exception {
        if (send != null) {
            one.shutdown();
            two.shutdown();
            send.shutdown();
        }
        if (broker != null) {
            broker.shutdown();
        }
    }

    /**
     * argv[0] must be present, otherwise an ArrayIndexOutOfBoundsException is thrown before start.
     * The finally still calls shutdown, which skips the fields that are still null.
     */
    public static void main(String[] argv) throws Exception {
        ConnectionTest test = new ConnectionTest();
        try {
            test.start(argv[0]);
            test.test();
        } finally {
            test.shutdown();
        }
    }
    
    public void test() throws Exception {
        final CountDownLatch firstConsumerOperational = new CountDownLatch(1);
        final CountDownLatch secondConsumerOperational = new CountDownLatch(1);
        
        JmsMessageConsumer first = new JmsMessageConsumer(one, actorRef, new JmsMessageListener() {
            public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String,? extends Object> properties) {
                System.err.println("Received message at consumer1: "+payload);
                firstConsumerOperational.countDown();
            }
            public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String,? extends Object> properties) {
                throw new UnsupportedOperationException();
            }
        });
        first.start(false);

        final JmsMessageProducer producer = new JmsMessageProducer(send, senderRef);
        
        new Thread(new Runnable() {
            @Override public void run() {
                for (int i = 0; i < 100; i++) {
                    try {
                        // The loop index is autoboxed to an Integer payload, so the consumers
                        // print values from 0 to 99.
                        producer.sendTo(actorRef, i);
                    } catch (JMSException e) {
                        // The latch is counted down before rethrowing so that
                        // allMessagesSent.await at the end of test returns even when a send fails.
                        allMessagesSent.countDown();
                        throw Throwables.propagate(e);
                    }
                }
                allMessagesSent.countDown();
            }
        }).start();
                
        // Blocks until the first consumer has received at least one message, so it is known to be
        // live before its comms are closed.
        firstConsumerOperational.await();
        
        final AtomicLong endTime = new AtomicLong();
        
        // Example of the printed figures: start 1000, postTerminate 1050, postConsumer2 1200 and
        // end 1300 give total=300, terminating=50, start2=150 and waitForMsg=100.
        long startTime = System.currentTimeMillis();
        one.closeActorComms(actorRef);
        long postTerminateTime = System.currentTimeMillis();
        
        JmsMessageConsumer second = new JmsMessageConsumer(two, actorRef, new JmsMessageListener() {
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String,? extends Object> properties) {
                System.err.println("Received message at consumer2: "+payload);
                // endTime is set on the listener's thread and read on the main thread after the
                // latch await, so it is held in an AtomicLong.
                endTime.set(System.currentTimeMillis());
                secondConsumerOperational.countDown();
            }
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String,? extends Object> properties) {
                throw new UnsupportedOperationException();
            }
        });
        second.start(true);
        long postConsumer2Time = System.currentTimeMillis();

        secondConsumerOperational.await();
        
        System.err.println("total="+(endTime.get() - startTime));
        System.err.println("terminating="+ (postTerminateTime - startTime));
        System.err.println("start2="+ (postConsumer2Time - postTerminateTime));
        System.err.println("waitForMsg="+ (endTime.get() - postConsumer2Time));

        // Waits until the sender thread has finished all 100 sends, or has failed, before main
        // goes on to shut down the admins and broker.
        allMessagesSent.await();
    }
}
