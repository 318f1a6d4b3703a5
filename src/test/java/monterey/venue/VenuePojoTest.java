/*
 * Tests the pojo venue's JMX management interface with the venue running in the same process.
 * Before each test, Main is started on a single-thread executor with an ActiveMQ broker on port
 * 61616 and a random venue id, and setup polls the MBean server until the venue's MBean appears.
 * After each test the venue is shut down and its task is cancelled if it has not finished. The
 * tests read the ActorIds attribute and invoke createActor only through mbs and venueName, so a
 * subclass can point those at a remote connection and rerun them.
 */
package monterey.venue;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;

import example.qa.controllable.ControllableActor;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import monterey.test.TestUtils;
import monterey.venue.management.TransitionId;
import monterey.venue.pojo.Main;

import org.apache.commons.lang.RandomStringUtils;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenuePojoTest {

    protected MBeanServerConnection mbs = ManagementFactory.getPlatformMBeanServer();
    protected ObjectName venueName;
    /**
     * The random eight-character suffix gives each test instance its own venue id and therefore
     * its own MBean name.
     */
    protected String venueId = "venue-" + RandomStringUtils.randomAlphanumeric(8);
    private AtomicInteger nextId = new AtomicInteger();
    private Main pojo;
    private Future<Void> task;
    private ExecutorService executor;

    @BeforeMethod(alwaysRun = true)
    public void startUpPojoVenue() throws Exception {
        // Reset for each method so that transition ids start at "1" in every test.
        nextId = new AtomicInteger();
        pojo = new Main();
        Callable<Void> venue = new Callable<Void>() {
            public Void call() throws Exception {
                pojo.start(pojo.parse(new String[]{
                    "--brokerPort=61616",
                    "--brokerType=activemq",
                    "--venueId=" + venueId,
                    "--connectionUrl=tcp://localhost:61616"}));
                return null;
            }
        };
        executor = Executors.newSingleThreadExecutor();
        // Main.start runs on the executor thread while this thread polls for the venue MBean.
        task = executor.submit(venue);
        // Polls every 100 ms, up to 1000 times (about 100 seconds), and stops once venueName is
        // set. This relies on venueName being null on entry, which teardown ensures.
        for (int i = 0; venueName == null && i < 1000; i++) {
            TestUtils.sleep(100);
            Set<ObjectInstance> beans = mbs.queryMBeans(new ObjectName("monterey:type=Venue,id=" + venueId.replaceAll("-", "")), null);
            if (beans.size() > 0) {
                ObjectInstance venueInstance = Iterables.get(beans, 0);
                venueName = venueInstance.getObjectName();
            }
        }
        Assert.assertNotNull(venueName, "The venue MBean cannot be found");
    }

    @AfterMethod(alwaysRun = true)
    public void shutdownPojoVenue() throws Exception {
        // Cleared so that the next setup's poll loop actually runs instead of keeping a stale
        // name.
        venueName = null;
        pojo.shutdown();
        // Cancels with interruption only if the venue task has not already returned.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
        executor.shutdown();
    }

    @Test
    public void testRetrieveActorsWhenEmpty() throws Exception {
        String[] actorIds = (String[]) mbs.getAttribute(venueName, "ActorIds");
        Assert.assertEquals(Arrays.asList(actorIds), Collections.emptyList());
    }

    @Test
    public void testRetrieveActorIds() throws Exception {
        String[] before = (String[]) mbs.getAttribute(venueName, "ActorIds");
        Assert.assertEquals(Arrays.asList(before), Collections.emptyList());

        // Create an actor
        String id = "blah";
        String string = String.class.getName();
        // The argument values and the signature array must match one to one in count, order and
        // type: eight entries, ending with a Map and a boolean.
        mbs.invoke(venueName, "createActor",
                new Object[]{
                    nextTransitionId().getId(),
                    id,
                    "pojo",
                    ControllableActor.class.getName(),
                    id,
                    id,
                    Collections.emptyMap(),
                    false
                },
                new String[]{
                    String.class.getName(),
                    string,
                    string,
                    string,
                    string,
                    string,
                    Map.class.getName(),
                    boolean.class.getName()
                });

        // Check it appears in the list of actor ids
        TestUtils.assertEventually(
                new Supplier<String>() {
                    public String get() {
                        try {
                            // Only the first entry is read. An empty array throws, the exception
                            // is caught and null is returned, so polling continues until the actor
                            // appears.
                            return ((String[]) mbs.getAttribute(venueName, "ActorIds"))[0];
                        } catch (Exception ex) {
                            return null;
                        }
                    }
                },
                Predicates.equalTo(id),
                "Failed to locate actor " + id + " in venue " + venueName, 
                10000);
    }

    /**
     * Each call yields the next number as a string: "1" first, then "2", and so on.
     */
    protected TransitionId nextTransitionId() {
        return new TransitionId("" + nextId.incrementAndGet());
    }
}
