/*
 * Represents an undefined value that has no payload: read consumes nothing and serialize emits
 * only the type byte 0x06. Instances carry no state, so any two are equal, each hashes to 31 and
 * cloning is the shallow copy from Value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UndefinedValue extends Value implements Cloneable {

    @Override
    public final int getType() {

        return 0x06;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // marker class, no payload
    }

    @Override
    protected final byte[] serialize() {

        return new byte[] { (byte) this.getType() };
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        return 31;
    }

    /**
     * With no field to compare, the result comes down to the identity, null and type checks.
     */
    @Override
    public final boolean equals(final Object obj) {

        boolean same = true;

        if (this == obj) {

            same &= true;
        }
        else if (obj == null) {

            same &= false;
        }
        else if ( !(obj instanceof UndefinedValue)) {

            same &= false;
        }
        else {

            same &= true;
        }

        return same;
    }
}
