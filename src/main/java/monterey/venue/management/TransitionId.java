/*
 * Id of a transition, which the venue only logs.
 */
package monterey.venue.management;

public class TransitionId extends AbstractId {

    private static final long serialVersionUID = 1L;

    public TransitionId(String id) {
        super(id);
    }
}
