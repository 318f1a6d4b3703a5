/*
 * Gives JmsAdmin a Qpid JMS connection factory per AMQP broker URL, with a deserialization policy
 * that restricts ObjectMessage payloads.
 */
package monterey.venue.jms.qpid;

import javax.jms.ConnectionFactory;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.jms.policy.JmsDefaultDeserializationPolicy;

import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/** Connects to AMQP 1.0 brokers (amqp://host:port) with the Qpid JMS client. */
public class QpidAdmin extends JmsAdmin {

    @Override
    protected ConnectionFactory newConnectionFactory(BrokerId broker) {
        JmsConnectionFactory result = new JmsConnectionFactory(broker.getId());
        JmsDefaultDeserializationPolicy policy = new JmsDefaultDeserializationPolicy();
        // The allow list is the TRUSTED_PACKAGES joined by commas, "java.lang,java.util".
        policy.setAllowList(String.join(",", TRUSTED_PACKAGES));
        result.setDeserializationPolicy(policy);
        return result;
    }
}
