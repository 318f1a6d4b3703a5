/*
 * Checks that an embeddable venue registers itself with a control plane over HTTP, using a local
 * HttpServer as that control plane which records each request's method and raw query. The test
 * covers three cases: a builder-configured venue whose registration succeeds, the same venue
 * failing when the control plane answers 503, and a venue started from command-line options.
 */
package monterey.venue.pojo;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import com.google.common.base.Predicates;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.management.VenueId;

import org.testng.annotations.Test;

public class EmbeddableVenueTest {

    @Test
    public void testRegistersWithControlPlane() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<String>();
        AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the system choose a free port, which the URLs below read back with
        // getAddress().getPort().
        HttpServer controlPlane = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        controlPlane.createContext("/api/registerVenue", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
            // The status is read on each request, so changing it later switches the answer for
            // every following registration; -1 means an empty body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        controlPlane.start();

        String venueId = "venue-" + IdGenerator.makeRandomId(8);
        EmbeddableVenue venue = EmbeddableVenue.builder()
                .venueId(new VenueId(venueId))
                .controlPlaneUrl(new URL("http://localhost:" + controlPlane.getAddress().getPort()))
                .jmxUrl(JmxHelper.toConnectorUrl("localhost", 9999))
                .locationId("London DC")
                .build();
        try {
            venue.protoStart();
            venue.start();
            // The query is form-encoded: the JMX connector URL is escaped, and the space in
            // "London DC" becomes '+'.
            assertEquals(requests, List.of("POST venueId=" + venueId
                    + "&jmxUrl=service%3Ajmx%3Armi%3A%2F%2F%2Fjndi%2Frmi%3A%2F%2Flocalhost%3A9999%2Fjmxrmi&locationId=London+DC"));

            status.set(503);
            // With a 503 answer, start must fail with IllegalStateException, which also leaves a
            // second request recorded.
            assertThrows(IllegalStateException.class, venue::start);

            status.set(200); // the command line, without the optional --locationId
            Thread embeddable = new Thread(() -> {
                try {
                    EmbeddableVenue.main("--controlPlaneUrl=http://localhost:" + controlPlane.getAddress().getPort(), "--jmxPort=9999");
                }
                catch (Exception e) {
                }
            });
            embeddable.setDaemon(true);
            embeddable.start();
            // The third request comes from the command-line venue, which runs on a daemon thread
            // so a venue that never returns cannot keep the JVM alive.
            TestUtils.assertEventually(requests::size, Predicates.equalTo(3), "The venue did not register", 10000);
            // With no location given, the parameter is still sent, but empty.
            assertTrue(requests.get(2).endsWith("&locationId="), requests.get(2));
        }
        finally {
            // Only the builder-made venue is shut down here; the control plane is stopped
            // immediately, with no delay.
            venue.shutdown();
            controlPlane.stop(0);
        }
    }
}
