package monterey.venue.jms.spi;

import monterey.venue.management.BrokerId;

/** A JMS broker that runs embedded in this JVM. */
public interface Broker {

    /** @return the broker's id, the URL that clients connect to */
    BrokerId getId();

    void start() throws Exception;

    void shutdown() throws Exception;

    boolean isStarted();

    /**
     * Pairs a broker type with the admin type that connects to it.
     */
    interface BrokerFactory<B extends Broker, A extends JmsAdmin> {

        /** @return a broker on the default port, without JMX */
        B newBroker();

        /** @param jmxPort the port of the broker's JMX connector; -1 for none */
        B newBroker(int port, int jmxPort);

        /** @return an admin with the broker added, not yet connected */
        A newJmsAdmin(BrokerId broker);
    }
}
