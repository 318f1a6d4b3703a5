/*
 * Base class for string ids: the id must not be null, ids compare by exact class and string, and
 * the raw string serves as both the hash and the display form.
 */
package monterey.venue.management;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/** An id value: equal to another of the same type with an equal id. */
public abstract class AbstractId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    protected AbstractId(String id) {
        // A null id fails at once with NullPointerException carrying the message "id".
        this.id = checkNotNull(id, "id");
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        // The classes must match exactly, so a BrokerId and a VenueId with the same string are not
        // equal.
        return other != null && other.getClass() == getClass() && id.equals(((AbstractId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The raw id is what log messages such as the venue's show.
        return id;
    }
}
