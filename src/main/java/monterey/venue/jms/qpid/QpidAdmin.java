package monterey.venue.jms.qpid;

import javax.jms.ConnectionFactory;

import org.apache.qpid.jms.JmsConnectionFactory;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/** Connects to AMQP 1.0 brokers (amqp://host:port) with the Qpid JMS client. */
public class QpidAdmin extends JmsAdmin {

    @Override
    protected ConnectionFactory newConnectionFactory(BrokerId broker) {
        return new JmsConnectionFactory(broker.getId());
    }
}
