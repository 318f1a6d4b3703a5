/*
 * Standard MBean interface for Venue: JMX exposes getActorIds as the read-only attribute ActorIds
 * and createActor as an operation.
 */
package monterey.venue;

import java.util.Map;

/** The venue's management interface over JMX. */
public interface VenueMBean {

    String[] getActorIds();

    void createActor(String transitionId, String actorId, String factoryName, String actorType, String displayName,
            String segmentId, Map<String, ?> configuration, boolean resume) throws Exception;
}
