package monterey.actor.factory;

import monterey.venue.jms.JmsMessageListener;

/** Makes actors of a type; an actor takes its messages as a {@link JmsMessageListener}. */
public interface ActorFactory {

    /**
     * The factory decides what actorType means; PojoFactory reads it as a class name.
     */
    JmsMessageListener newActor(String actorType) throws Exception;
}
