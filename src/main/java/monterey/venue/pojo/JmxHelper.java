package monterey.venue.pojo;

public class JmxHelper {

    /** @return the URL at which a JMX console connects to an RMI connector on host:port */
    public static String toConnectorUrl(String host, int port) {
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
    }
}
