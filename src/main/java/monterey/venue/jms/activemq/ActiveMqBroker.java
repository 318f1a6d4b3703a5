/*
 * Wraps an embedded ActiveMQ BrokerService that keeps its messages in memory and listens on a tcp
 * connector built from the port. The constructor configures the service, start and shutdown block
 * until the service has finished starting or stopping, and the nested factory creates brokers and
 * admins for one broker.
 */
package monterey.venue.jms.activemq;

import org.apache.activemq.broker.BrokerService;

import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;

/** An embedded, non-persistent ActiveMQ broker on tcp://localhost:port. */
public class ActiveMqBroker implements Broker {

    public static final int DEFAULT_PORT = 61616;

    public static class ActiveMqBrokerFactory implements BrokerFactory<ActiveMqBroker, ActiveMqAdmin> {

        @Override
        public ActiveMqBroker newBroker() {
            // Port 61616 with -1, so JMX is off.
            return newBroker(DEFAULT_PORT, -1);
        }

        @Override
        public ActiveMqBroker newBroker(int port, int jmxPort) {
            return new ActiveMqBroker(port, jmxPort);
        }

        @Override
        public ActiveMqAdmin newJmsAdmin(BrokerId broker) {
            // The admin has this one broker and stays unconnected until its first createSession.
            ActiveMqAdmin result = new ActiveMqAdmin();
            result.addBroker(broker);
            return result;
        }
    }

    private final BrokerId id;
    private final BrokerService service = new BrokerService();

    public ActiveMqBroker(int port, int jmxPort) {
        id = new BrokerId("tcp://localhost:" + port);
        try {
            service.setPersistent(false);
            service.setUseShutdownHook(false); // the venue stops its broker after its own comms
            // JMX is turned on only for a positive port; -1 or 0 leave it off.
            service.setUseJmx(jmxPort > 0);
            if (jmxPort > 0) {
                service.getManagementContext().setCreateConnector(true); // serves the platform MBean server
                service.getManagementContext().setConnectorPort(jmxPort);
            }
            service.addConnector(id.getId());
        }
        catch (Exception e) {
            // A URL that the service refuses surfaces as IllegalArgumentException naming the URL.
            throw new IllegalArgumentException("Invalid broker URL " + id, e);
        }
    }

    @Override
    public BrokerId getId() {
        return id;
    }

    @Override
    public void start() throws Exception {
        service.start();
        // Blocks until the broker is up, so clients can connect as soon as start returns.
        service.waitUntilStarted();
    }

    @Override
    public void shutdown() throws Exception {
        service.stop();
        // Blocks until the broker has fully stopped before returning.
        service.waitUntilStopped();
    }

    @Override
    public boolean isStarted() {
        return service.isStarted();
    }
}
