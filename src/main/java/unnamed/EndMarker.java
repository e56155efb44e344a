/*
 * Marks the end of the entries in an object or ECMA array. It has no payload, so read consumes
 * nothing, and serialize returns endBytes: two zero bytes followed by its type 0x09. All instances
 * are equal and hash to 31, and cloning is the shallow copy from Value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EndMarker extends Value implements Cloneable {

    /**
     * serialize returns this static array itself rather than a new one, so every EndMarker hands
     * out the same three bytes.
     */
    public static final byte[] endBytes = new byte[] { 0x00, 0x00, 0x09 };

    @Override
    public final int getType() {

        return 0x09;
    }

    @Override
    protected final void read(final DataInputStream input) throws IOException {

        // marker class, no payload
    }

    @Override
    protected final byte[] serialize() {

        return endBytes;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        return 31;
    }

    @Override
    public final boolean equals(final Object obj) {

        boolean same = true;

        if (this == obj) {

            same &= true;
        }
        else if (obj == null) {

            same &= false;
        }
        else if ( !(obj instanceof EndMarker)) {

            same &= false;
        }
        else {

            same &= true;
        }

        return same;
    }
}
