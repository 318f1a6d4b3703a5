/*
 * Broker id whose string is the broker's connection URL.
 */
package monterey.venue.management;

public class BrokerId extends AbstractId {

    private static final long serialVersionUID = 1L;

    public BrokerId(String id) {
        super(id);
    }
}
