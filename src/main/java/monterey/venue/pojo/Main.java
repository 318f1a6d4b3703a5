/*
 * Runs a venue for pojo actors with a JMS broker, configured from command-line options. start
 * reads the options, sets the JMX port property, and either creates and starts an embedded broker
 * or uses an external-broker admin. It then registers each connection URL with the admin, builds
 * and starts the venue, and installs a shutdown hook. start then blocks on a shared mutex while
 * the running flag is true, and shutdown stops the venue and any embedded broker, then clears the
 * flag and wakes the waiting thread.
 */
package monterey.venue.pojo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.activemq.ActiveMqAdmin;
import monterey.venue.jms.activemq.ActiveMqBroker;
import monterey.venue.jms.qpid.QpidAdmin;
import monterey.venue.jms.qpid.QpidBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

public class Main {

   private static final Logger LOG = new LoggerFactory().getLogger(Main.class);

   private static final OptionParser parser = new OptionParser() {
      {
         // @formatter:off
         acceptsAll(Arrays.asList("help", "?", "h"), "show help");

         accepts("brokerPort", "Broker port number")
            .withRequiredArg()
            .ofType(Integer.class).required();

         accepts("connectionUrl", "Broker connection URL")
             .withRequiredArg()
             .ofType(String.class)
             .withValuesSeparatedBy(',')
             .required();

         accepts("jmxPort", "Broker JMX port number")
            .withRequiredArg()
            .ofType(Integer.class);

         accepts("brokerType", "Broker type e.g activemq, qpid")
            .withRequiredArg()
            .ofType(String.class).defaultsTo("activemq");

         accepts("brokerConfig", "Broker configuration e.g internal, external")
            .withRequiredArg()
            .ofType(String.class).defaultsTo("internal");

         accepts("venueId", "Venue id. Note default value is randomly generated")
            .withRequiredArg()
            .ofType(String.class).defaultsTo("venue-" + IdGenerator.makeRandomId(8));
         // @formatter:on
      }
   };

   /**
    * factory and broker are assigned only when the embedded broker is used, so broker stays null
    * for an external broker.
    */
   private Broker.BrokerFactory<?, ?> factory;
   private Broker broker;
   private Venue venue;

   private int brokerPort;
   private int jmxPort;

   /**
    * start waits on mutex while running is true, and shutdown clears running under the same lock
    * and notifies, which ends that wait.
    */
   private Object mutex = new Object();
   private volatile boolean running;

   public static void main(String... argv) throws InterruptedException, IOException {
      Main main = new Main();
      OptionSet options = main.parse(argv);

      if (options == null || options.has("help")) {
         parser.printHelpOn(System.out);
         System.exit(0);
      }

      main.start(options);
   }

   public OptionSet parse(String... argv) {
      try {
         return parser.parse(argv);
      }
      catch (Exception e) {
         System.out.println("Error in parsing options: " + e.getMessage());
         return null;
      }
   }

   /**
    * Blocks the calling thread until shutdown runs or the thread is interrupted.
    */
   public void start(final OptionSet options) {

      // Set before the wait loop so that the loop blocks until shutdown clears it.
      running = true;

      // set up JMX reporting for the embedded broker before starting it
      if (options.has("jmxPort")) {
         jmxPort = (Integer) options.valueOf("jmxPort");
         System.setProperty("com.sun.management.jmxremote.port", Integer.toString(jmxPort));
         LOG.info("JMX consoles can connect to: service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
      }
      else {
         // -1 marks JMX as disabled and is passed as is to newBroker.
         jmxPort = -1;
         LOG.info("Broker JMX remoting disabled");
      }

      brokerPort = (Integer) options.valueOf("brokerPort");
      String brokerType = (String) options.valueOf("brokerType");
      String brokerConfig = (String) options.valueOf("brokerConfig");
      String venueId = (String) options.valueOf("venueId");
      List<String> connectionUrls = (List<String>) options.valuesOf("connectionUrl");

      final ActorFactoryRegistry actorFactoryRegistry = new ActorFactoryRegistry();
      actorFactoryRegistry.addFactory("pojo", new PojoFactory());

      JmsAdmin admin = null;
      try {
         // The embedded path creates the broker and an admin tied to its id, then starts the
         // broker. The external path creates only an admin. The external path matches qpid by
         // prefix, but the embedded path needs an exact match, so "qpid-x" works only with an
         // external broker.
         if ("internal".equals(brokerConfig)) {
            LOG.info("Starting embedded broker");
            if ("activemq".equals(brokerType)) {
               factory = new ActiveMqBroker.ActiveMqBrokerFactory();
            }
            else if ("qpid".equals(brokerType)) {
               factory = new QpidBroker.QpidBrokerFactory();
            }
            else {
               throw new IllegalArgumentException(String.format("Broker type %s not recognisedf", brokerType));
            }

            broker = factory.newBroker(brokerPort, jmxPort);
            admin = factory.newJmsAdmin(broker.getId());

            broker.start();
         }
         else {
            if ("activemq".equals(brokerType)) {
               admin = new ActiveMqAdmin();
            }
            else if (brokerType != null && brokerType.startsWith("qpid")) {
               admin = new QpidAdmin();
            }
            else {
               throw new IllegalArgumentException(String.format("Broker type %s not recognisedf", brokerType));
            }
         }

         // Runs in both modes, so the admin knows every connection URL given.
         for (String connectionUrl : connectionUrls) {
            admin.addBroker(new BrokerId(connectionUrl));
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         System.exit(1);
      }

      // The venue receives the registry holding only the pojo factory and the admin chosen above.
      venue = Venue.builder(new VenueId(venueId))
            .actorFactoryRegistry(actorFactoryRegistry)
            .jmsAdmin(admin)
            .build();

      venue.start();

      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
         public void run() {
            shutdown();
         }
      }));

      synchronized (mutex) {
         while (running) {
            try {
               mutex.wait();
            }
            catch (InterruptedException e) {
               LOG.debug("Pojo venue %s interrupted; end blocking", venueId);
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
   }

   /**
    * Stops the venue before the embedded broker, and stops the broker only if it is still started.
    * The finally block releases the thread blocked in start even when stopping fails.
    */
   public void shutdown() {
      try {
         final TransitionId transitionId = new TransitionId(IdGenerator.makeRandomId(8));
         if (venue != null) {
            venue.shutdown(transitionId);
         }
         // if we started an embedded broker, then shut it down
         if (broker != null && broker.isStarted()) {
            broker.shutdown();
         }
      }
      catch (Exception e) {
         LOG.error(e, "Error shutting down venue");
      }
      finally {
         synchronized (mutex) {
            running = false;
            mutex.notifyAll();
         }
      }
   }

}
