/*
 * Id of a venue; its dashes are removed to form the MBean name.
 */
package monterey.venue.management;

public class VenueId extends AbstractId {

    private static final long serialVersionUID = 1L;

    public VenueId(String id) {
        super(id);
    }
}
