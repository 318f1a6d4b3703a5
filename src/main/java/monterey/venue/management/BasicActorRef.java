/*
 * Actor reference holding only the actor's id, equal to any other BasicActorRef with the same id.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef extends AbstractId implements ActorRef {

    private static final long serialVersionUID = 1L;

    public BasicActorRef(String id) {
        super(id);
    }
}
