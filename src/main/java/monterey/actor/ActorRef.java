package monterey.actor;

/** Refers to an actor by its id, wherever the actor is hosted. */
public interface ActorRef {

    /**
     * The id also names the actor's queue on every broker, for both consumer and producer.
     */
    String getId();
}
