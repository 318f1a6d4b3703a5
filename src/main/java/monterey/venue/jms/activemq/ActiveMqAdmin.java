/*
 * Gives JmsAdmin an ActiveMQ connection factory per broker URL, which deserializes ObjectMessage
 * payloads only from the TRUSTED_PACKAGES.
 */
package monterey.venue.jms.activemq;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

public class ActiveMqAdmin extends JmsAdmin {

    @Override
    protected ConnectionFactory newConnectionFactory(BrokerId broker) {
        ActiveMQConnectionFactory result = new ActiveMQConnectionFactory(broker.getId());
        result.setTrustedPackages(TRUSTED_PACKAGES);
        return result;
    }
}
