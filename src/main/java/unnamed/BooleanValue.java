/*
 * Holds one boolean flag. read takes a single byte through readBoolean, and serialize writes the
 * type byte 0x01 followed by 1 or 0, so true becomes the bytes 01 01. Cloning is the shallow copy
 * from Value.copy, which is enough because the only field is a primitive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BooleanValue extends Value implements Cloneable {

    public boolean value;

    @Override
    public final int getType() {

        return 0x01;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // Any nonzero byte reads as true, so writing the value back always produces 1.
        this.value = input.readBoolean();
    }

    @Override
    protected final byte[] serialize() {

        return new byte[] { (byte) this.getType(), (byte) (this.value ? 1 : 0) };
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the constants Boolean.hashCode uses, so true hashes to 31 + 1231 =
        // 1262 and false to 1268.
        result = prime * result + (this.value ? 1231 : 1237);

        return result;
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
        else if ( !(obj instanceof BooleanValue)) {

            same &= false;
        }
        else {

            // all we care about
            final BooleanValue other = (BooleanValue) obj;
            same &= this.value == other.value;
        }

        return same;
    }
}
