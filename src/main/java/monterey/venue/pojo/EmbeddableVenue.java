/*
 * Starts a venue from command-line settings, then registers it with a control plane over HTTP so
 * that the control plane can reach it through the given JMX connector URL. The nested Builder
 * gathers the venue id, control plane URL, JMX URL, location id and an optional prebuilt venue,
 * and the constructor fills in a default venue when none was given. The caller must call
 * protoStart before registering, because protoStart starts the venue and installs the JVM shutdown
 * hook. Registration is a single POST to a URL built from the encoded settings, and shutdown stops
 * the venue and logs any failure instead of throwing it.
 */
package monterey.venue.pojo;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * 
 * Launched from the command line with venue configuration details; starts a venue and registers it with the control plane.
 * 
 */
public class EmbeddableVenue {

    private static final Logger LOG = new LoggerFactory().getLogger(EmbeddableVenue.class);

    /**
     * The three placeholders are filled in order with the URL-encoded venue id, JMX URL and
     * location id; the result is appended to the control plane URL after a slash.
     */
    private static final String REGISTER_VENUE_URL_FORMAT = "api/registerVenue?venueId=%s&jmxUrl=%s&locationId=%s";
    private static final String HOSTNAME = "localhost";

    /**
     * The venueId and venue setters check each other, so they can be called in either order. The
     * id only has to agree with the venue's id, and venue also overwrites venueId.
     */
    public static class Builder {
        private VenueId venueId;
        private URL controlPlaneUrl;
        private String jmxUrl;
        private String locationId;
        private Venue venue;

        public Builder venueId(VenueId val) {
            // The check passes when no venue is set yet or the ids match. For example, venue with
            // id "a" and then venueId("b") throws IllegalStateException.
            checkState(venue == null || venue.getId().equals(val), "must not set venueId and venue with different ids");
            venueId = checkNotNull(val, "id");
            return this;
        }

        public Builder controlPlaneUrl(URL val) {
            controlPlaneUrl = checkNotNull(val, "controlPlaneUrl");
            return this;
        }

        public Builder jmxUrl(String val) {
            jmxUrl = checkNotNull(val, "jmxUrl");
            return this;
        }

        public Builder locationId(String val) {
            locationId = checkNotNull(val, "locationId");
            return this;
        }

        public Builder venue(Venue val) {
            checkState(venueId == null || venueId.equals(val.getId()), "must not set venueId and venue with different ids");
            venue = checkNotNull(val, "venue");
            venueId = venue.getId();
            return this;
        }

        public EmbeddableVenue build() {
            return new EmbeddableVenue(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Exits with status 0 after printing usage, both for a help flag and for options that failed
     * to parse, because parse returns null on error.
     */
    public static void main(String... argv) throws InterruptedException, IOException {
        OptionSet options = parse(argv);
        if (options == null || options.has("help")) {
            parser.printHelpOn(System.out);
            System.exit(0);
        }

        // The casts match the types the parser declares, and required() makes jmxPort and
        // controlPlaneUrl non-null here.
        int jmxPort = (Integer) options.valueOf("jmxPort");
        String venueId = (String) options.valueOf("venueId");
        String controlPlaneUrl = (String) options.valueOf("controlPlaneUrl");
        String locationId = (String) options.valueOf("locationId");
        String jmxUrl = JmxHelper.toConnectorUrl(HOSTNAME, jmxPort);

        LOG.info("Creating embeddable venue with: venueId=%s, controlPlaneUrl=%s, locationId=%s, jmxUrl=%s", venueId, controlPlaneUrl, locationId, jmxUrl);

        // The builder is given no venue, so the constructor creates a default one for this id.
        EmbeddableVenue main = new Builder()
                .venueId(new VenueId(venueId))
                .controlPlaneUrl(new URL(controlPlaneUrl))
                .locationId(locationId)
                .jmxUrl(jmxUrl)
                .build();

        // start venue
        main.protoStart();

        // register venue with control plane
        main.registerWithControlPlane();

        Thread.currentThread().join(); // serve the control plane over JMX until the JVM is stopped
    }

    /**
     * The default venue id is generated once, when this parser is created, so each JVM run gets
     * one random default. locationId defaults to an empty string, which registers as an empty
     * locationId parameter.
     */
    private static final OptionParser parser = new OptionParser() {

        {
            //@formatter:off
            acceptsAll(Arrays.asList("help", "?", "h"), "show help");
            
            accepts("controlPlaneUrl", "Control plane connection URL")
                .withRequiredArg()
                .ofType(String.class).required();

            accepts("venueId", "Venue id. Note default value is randomly generated")
                .withRequiredArg()
                .ofType(String.class).defaultsTo("venue-" + IdGenerator.makeRandomId(8));

            accepts("jmxPort", "JMX port number")
               .withRequiredArg()
               .ofType(Integer.class).required();
            
            accepts("locationId", "Location id, where this venue is running")
                    .withRequiredArg()
                    .ofType(String.class).defaultsTo("");
            //@formatter:on
        }
    };

    private VenueId venueId;
    private URL controlPlaneUrl;
    private String jmxUrl;
    private String locationId;
    private Venue venue;

    /**
     * Returns null instead of throwing when the options are invalid, for example when a required
     * option is missing, after printing the parser's message.
     */
    public static OptionSet parse(String... argv) {
        try {
            return parser.parse(argv);
        }
        catch (Exception e) {
            System.out.println("Error in parsing options: " + e.getMessage());
            return null;
        }
    }

    /**
     * Every setting except venue must have been set on the builder, or checkNotNull throws
     * NullPointerException.
     */
    public EmbeddableVenue(Builder builder) {
        this.controlPlaneUrl = checkNotNull(builder.controlPlaneUrl);
        this.venueId = checkNotNull(builder.venueId, "venueId");
        this.jmxUrl = checkNotNull(builder.jmxUrl, "jmxUrl");
        this.locationId = checkNotNull(builder.locationId, "locationId");
        this.venue = builder.venue;
        if (this.venue == null) {
            this.venue = Venue.builder(this.venueId).build();
        }
    }

    /**
     * The hook calls shutdown when the JVM exits, so the venue is stopped even when the process is
     * ended without an explicit call.
     */
    public void protoStart() {
        LOG.info("JMX consoles can connect to: " + jmxUrl);
        venue.protoStart();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                shutdown();
            }
        }));
    }

    /**
     * Only registers; it does not start the venue, so protoStart has to be called first.
     */
    public void start() throws IOException {
        registerWithControlPlane();
    }

    /**
     * Registers the Pojo venue with the control plane
     * 
     */
    private void registerWithControlPlane() throws IOException {
        LOG.info("Registering embeddable venue %s with control plane at %s", venueId.getId(), controlPlaneUrl);

        URL registrationUrl;
        String registrationUrlStr = null;
        try {

            // Encoding keeps reserved characters out of the query string. For example, ':' becomes
            // %3A and '/' becomes %2F, so a JMX URL stays one parameter value. An
            // UnsupportedEncodingException is not caught below and leaves through the throws
            // IOException.
            String encVenueId = URLEncoder.encode(venueId.getId(), "UTF-8");
            String encJmxUrl = URLEncoder.encode(jmxUrl, "UTF-8");
            String encLocationId = URLEncoder.encode(locationId, "UTF-8");

            registrationUrlStr = String.format(REGISTER_VENUE_URL_FORMAT, encVenueId, encJmxUrl, encLocationId);
            registrationUrl = new URL(controlPlaneUrl + "/" + registrationUrlStr);
        }
        catch (MalformedURLException e) {
            LOG.error(e, "Invalid registration URL %s", registrationUrlStr);
            // Wraps the checked exception in a RuntimeException after logging the failing string.
            throw Throwables.propagate(e);
        }
        doHTTPRequest(registrationUrl);

    }

    /**
     * Catches every exception, so the shutdown hook never fails with an exception. Each call uses
     * a fresh random transition id.
     */
    public void shutdown() {
        try {
            final TransitionId transitionId = new TransitionId(IdGenerator.makeRandomId(8));
            if (venue != null) {
                venue.shutdown(transitionId);
            }
        }
        catch (Exception e) {
            LOG.error(e, "Error shutting down venue " + (venue != null ? venue.getId() : null));
        }
    }
    
    /**
     * Sends a POST with no body and treats only 2xx as success. A 404, for example, raises
     * IllegalStateException, which is not an IOException, so it skips the warning below. The
     * finally block disconnects on every path.
     */
    private int doHTTPRequest(URL url) throws IOException {
        LOG.info("Embeddable venue requesting %s", url.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod( "POST");
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException(String.format("Error for venue %s connecting to URL %s, responded with %d: %s", 
                        venueId, url, responseCode, connection.getResponseMessage()));
            }
            return responseCode;
        } catch (IOException e) {
            LOG.warn("Error for venue %s connecting to URL %s; rethrowing...", venueId, url);
            throw e;
        } finally {
            connection.disconnect();
        }
    }
    
    public Venue getVenue() {
        return venue;
    }

}
