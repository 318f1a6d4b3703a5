package monterey.actor.factory.pojo;

import monterey.actor.factory.ActorFactory;
import monterey.venue.jms.JmsMessageListener;

/** Makes an actor of the named class with its no-arg constructor. */
public class PojoFactory implements ActorFactory {

    @Override
    public JmsMessageListener newActor(String actorType) throws Exception {
        // The class needs an accessible no-arg constructor and must implement JmsMessageListener,
        // or the cast fails.
        return (JmsMessageListener) Class.forName(actorType).getDeclaredConstructor().newInstance();
    }
}
