/*
 * Runs an in-memory Qpid Broker-J whose AMQP port comes from the constructor, and optionally
 * serves the platform MBean server over JMX/RMI on a second port. start launches the broker and
 * then, for a positive JMX port, creates an RMI registry and a connector server, both using
 * LOCAL_ONLY sockets. shutdown undoes these steps in reverse order. isStarted reflects whether the
 * launcher is set, and start, shutdown and isStarted are synchronized on the same instance.
 */
package monterey.venue.jms.qpid;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.model.SystemConfig;

import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.pojo.JmxHelper;

/**
 * An embedded Qpid Broker-J, in memory, on amqp://localhost:port. Broker-J has no JMX of its own: where a JMX port
 * is given, this serves the platform MBean server there, to this machine only.
 */
public class QpidBroker implements Broker {

    public static final int DEFAULT_PORT = 5672;
    /**
     * A classpath resource; if it is missing, getResource returns null and start fails with
     * NullPointerException.
     */
    private static final String INITIAL_CONFIGURATION = "/qpid-initial-config.json";
    /** The JMX connector has no authentication, so it accepts connections from this machine only. */
    private static final RMIServerSocketFactory LOCAL_ONLY = port -> new ServerSocket(port) {
        @Override
        public Socket accept() throws IOException {
            // The check happens after accept, so a refused peer is connected briefly and then
            // closed.
            Socket socket = super.accept();
            InetAddress peer = socket.getInetAddress();
            // A peer is allowed when it is a loopback address or an address of one of this
            // machine's interfaces, because getByInetAddress returns null for foreign addresses.
            if (!peer.isLoopbackAddress() && NetworkInterface.getByInetAddress(peer) == null) {
                socket.close();
                throw new IOException("JMX connection refused from " + peer);
            }
            return socket;
        }
    };

    public static class QpidBrokerFactory implements BrokerFactory<QpidBroker, QpidAdmin> {

        @Override
        public QpidBroker newBroker() {
            // Port 5672 with -1, so there is no JMX connector.
            return newBroker(DEFAULT_PORT, -1);
        }

        @Override
        public QpidBroker newBroker(int port, int jmxPort) {
            return new QpidBroker(port, jmxPort);
        }

        @Override
        public QpidAdmin newJmsAdmin(BrokerId broker) {
            // The admin has this one broker and stays unconnected until its first createSession.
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
        // Memory storage means the broker's state is lost when it shuts down.
        attributes.put(SystemConfig.TYPE, "Memory");
        attributes.put(SystemConfig.INITIAL_CONFIGURATION_LOCATION, QpidBroker.class.getResource(INITIAL_CONFIGURATION).toExternalForm());
        // The port is passed to the broker's configuration as the context variable qpid.amqp_port.
        attributes.put(SystemConfig.CONTEXT, Map.of("qpid.amqp_port", port));
        SystemLauncher started = new SystemLauncher();
        started.startup(attributes);
        // The launcher is stored only after startup succeeds, so isStarted stays false if startup
        // throws.
        launcher = started;
        if (jmxPort > 0) {
            // The registry's own server sockets also go through LOCAL_ONLY; a null client socket
            // factory keeps the default.
            registry = LocateRegistry.createRegistry(jmxPort, null, LOCAL_ONLY);
            JMXServiceURL url = new JMXServiceURL(JmxHelper.toConnectorUrl("localhost", jmxPort));
            // Passing LOCAL_ONLY as the RMI server socket factory applies the same local-only
            // check to the connector's own RMI objects, not only to the registry.
            jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(url, Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOCAL_ONLY),
                    ManagementFactory.getPlatformMBeanServer());
            jmxServer.start();
        }
    }

    @Override
    public synchronized void shutdown() throws Exception {
        if (jmxServer != null) {
            jmxServer.stop();
            // Forcibly unexporting the registry releases the JMX port, so a later broker can
            // create a registry on it again.
            UnicastRemoteObject.unexportObject(registry, true);
            jmxServer = null;
        }
        // The broker is stopped after JMX, the reverse of the order in start.
        launcher.shutdown();
        launcher = null;
    }

    @Override
    public synchronized boolean isStarted() {
        return launcher != null;
    }
}
