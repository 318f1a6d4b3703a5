/*
 * Reruns the VenuePojoTest checks against a venue running in a separate JVM that is reached over
 * remote JMX. Setup forks that JVM with the current classpath and JMX on a fixed port, starts
 * gobblers on its output, and then polls until both a JMX connection and the venue MBean are
 * found. The inherited tests then use the mbs and venueName fields that setup fills. Each
 * overriding test sets success only after the parent test returns, and teardown uses that flag to
 * log the child's output at trace level on success or at warn level on failure.
 */
package monterey.venue;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;

import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenuePojoIntegrationTest extends VenuePojoTest {

    private static final Logger LOG = new LoggerFactory().getLogger(VenuePojoIntegrationTest.class);
    private static final long TIMEOUT_MS = 1000;
    private Process forkedProcess;
    private StreamGobblerThread stdoutGobbler;
    private StreamGobblerThread stderrGobbler;
    private int jmxPort = 37585;
    private boolean success;
    private JMXConnector jmxc;

    @Override
    @BeforeMethod(groups = {"Integration"})
    public void startUpPojoVenue() throws Exception {
        // Reset for each method, so that a previous passing test cannot suppress the warning for a
        // later failing one.
        success = false;
        // The child JVM exposes remote JMX on jmxPort with SSL and authentication off, and runs
        // the venue with the same broker port and connection URL as the in-process setup.
        String[] command = {
            "java", "-cp", System.getProperty("java.class.path"),
            "-Dcom.sun.management.jmxremote",
            "-Dcom.sun.management.jmxremote.port=" + jmxPort,
            "-Dcom.sun.management.jmxremote.ssl=false",
            "-Dcom.sun.management.jmxremote.authenticate=false",
            "monterey.venue.pojo.Main",
            "--brokerPort=61616",
            "--brokerType=activemq",
            "--brokerConfig=internal",
            "--venueId=" + venueId,
            "--connectionUrl=tcp://localhost:61616"
        };
        System.out.println("Forking this: " + Joiner.on(" ").join(command));
        // exec with an array passes each element as a separate argument, so a classpath containing
        // spaces stays one argument.
        forkedProcess = Runtime.getRuntime().exec(command);

        // Both streams are drained, because a child process can stall once an unread pipe fills.
        stderrGobbler = StreamGobblerThread.startGobbler(forkedProcess.getErrorStream());
        stdoutGobbler = StreamGobblerThread.startGobbler(forkedProcess.getInputStream());

        // Clears the platform MBean server assigned by the parent's field initializer, so the poll
        // below succeeds only once the remote connection exists.
        mbs = null;
        // Each attempt makes a fresh connect. Failures while the child is still starting are
        // swallowed and yield null, so assertEventually keeps polling until the result is non-null
        // or the 10000 limit is reached.
        TestUtils.assertEventually(
                new Supplier<MBeanServerConnection>() {
                    @Override
                    public MBeanServerConnection get() {
                        try {
                            jmxc = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"), null);
                            mbs = jmxc.getMBeanServerConnection();
                        } catch (Exception ex) {
                        }
                        return mbs;
                    }
                },
                Predicates.notNull(),
                10000);

        venueName = null;
        TestUtils.assertEventually(
                new Supplier<ObjectName>() {
                    @Override
                    public ObjectName get() {
                        try {
                            // Hyphens are stripped for the MBean id: for example, venueId
                            // "venue-Ab3xY9kQ" is queried as id=venueAb3xY9kQ.
                            Set<ObjectInstance> beans = mbs.queryMBeans(new ObjectName("monterey:type=Venue,id=" + venueId.replaceAll("-", "")), null);
                            if (beans.size() > 0) {
                                ObjectInstance venueInstance = beans.iterator().next();
                                venueName = venueInstance.getObjectName();
                            }
                        } catch (Exception ex) {
                        }
                        return venueName;
                    }
                },
                Predicates.notNull(),
                10000);

    }

    @Override
    @AfterMethod(alwaysRun = true)
    public void shutdownPojoVenue() throws Exception {
        try {
            if (jmxc != null) {
                jmxc.close();
            }
            // destroy followed by waitFor ensures the child has exited, so its streams reach end
            // of file and the gobblers can finish. Each join is bounded by TIMEOUT_MS so teardown
            // cannot hang.
            forkedProcess.destroy();
            forkedProcess.waitFor();
            stderrGobbler.join(TIMEOUT_MS);
            stdoutGobbler.join(TIMEOUT_MS);
            if (success) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("err=" + new String(stderrGobbler.getBytes()) + "; stdout=" + new String(stdoutGobbler.getBytes()));
                }
            } else {
                LOG.warn("err=" + new String(stderrGobbler.getBytes()) + "; stdout=" + new String(stdoutGobbler.getBytes()));
            }
        } finally {
            // Runs in the finally so both gobbler threads are interrupted even when closing JMX or
            // stopping the process throws.
            if (stdoutGobbler != null) {
                stdoutGobbler.interrupt();
            }
            if (stderrGobbler != null) {
                stderrGobbler.interrupt();
            }
        }
    }

    @Override
    @Test(groups = {"Integration"})
    public void testRetrieveActorIds() throws Exception {
        // success is set only if the parent test returns without throwing.
        super.testRetrieveActorIds();
        success = true;
    }

    @Override
    @Test(groups = {"Integration"})
    public void testRetrieveActorsWhenEmpty() throws Exception {
        super.testRetrieveActorsWhenEmpty();
        success = true;
    }
}
