package monterey.venue.jms.qpid;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.model.SystemConfig;

import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.pojo.JmxHelper;

/**
 * An embedded Qpid Broker-J, in memory, on amqp://localhost:port. Broker-J has no JMX of its own: where a JMX port
 * is given, this serves the platform MBean server there.
 */
public class QpidBroker implements Broker {

    public static final int DEFAULT_PORT = 5672;
    private static final String INITIAL_CONFIGURATION = "/qpid-initial-config.json";

    public static class QpidBrokerFactory implements BrokerFactory<QpidBroker, QpidAdmin> {

        @Override
        public QpidBroker newBroker() {
            return newBroker(DEFAULT_PORT, -1);
        }

        @Override
        public QpidBroker newBroker(int port, int jmxPort) {
            return new QpidBroker(port, jmxPort);
        }

        @Override
        public QpidAdmin newJmsAdmin(BrokerId broker) {
            QpidAdmin result = new QpidAdmin();
            result.addBroker(broker);
            return result;
        }
    }

    private final BrokerId id;
    private final int port;
    private final int jmxPort;
    private SystemLauncher launcher;
    private Registry registry;
    private JMXConnectorServer jmxServer;

    public QpidBroker(int port, int jmxPort) {
        this.id = new BrokerId("amqp://localhost:" + port);
        this.port = port;
        this.jmxPort = jmxPort;
    }

    @Override
    public BrokerId getId() {
        return id;
    }

    @Override
    public synchronized void start() throws Exception {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(SystemConfig.TYPE, "Memory");
        attributes.put(SystemConfig.INITIAL_CONFIGURATION_LOCATION, QpidBroker.class.getResource(INITIAL_CONFIGURATION).toExternalForm());
        attributes.put(SystemConfig.CONTEXT, Map.of("qpid.amqp_port", port));
        launcher = new SystemLauncher();
        launcher.startup(attributes);
        if (jmxPort > 0) {
            registry = LocateRegistry.createRegistry(jmxPort);
            JMXServiceURL url = new JMXServiceURL(JmxHelper.toConnectorUrl("localhost", jmxPort));
            jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
            jmxServer.start();
        }
    }

    @Override
    public synchronized void shutdown() throws Exception {
        if (jmxServer != null) {
            jmxServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);
            jmxServer = null;
        }
        launcher.shutdown();
        launcher = null;
    }

    @Override
    public synchronized boolean isStarted() {
        return launcher != null;
    }
}
