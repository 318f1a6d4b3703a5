/*
 * Keeps the actor factories of a venue by name and looks them up so that an unknown name fails at
 * once instead of yielding null.
 */
package monterey.actor.factory;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The actor factories of a venue, by name. */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public void addFactory(String name, ActorFactory factory) {
        // A second factory under the same name replaces the first; the ConcurrentHashMap rejects a
        // null name or factory with NullPointerException.
        factories.put(name, factory);
    }

    public ActorFactory getFactory(String name) {
        ActorFactory result = factories.get(name);
        // A missing name raises IllegalArgumentException, so Venue.createActor stops before it
        // stores or connects any actor.
        checkArgument(result != null, "No actor factory named %s", name);
        return result;
    }
}
