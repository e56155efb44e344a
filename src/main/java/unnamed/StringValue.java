package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringValue extends Value implements Cloneable {

    public String value;

    public StringValue() {

    }

    public StringValue(final String string) {
        this.value = string;
    }

    @Override
    public final int getType() {

        return 0x02;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // Reads the same 2-byte length prefix that serialize writes.
        final String string = input.readUTF();
        this.value = string;
    }

    @Override
    protected final byte[] serialize() {

        // getBytes uses the platform default charset, while read uses readUTF (modified UTF-8);
        // the two match only for plain ASCII text.
        final byte[] stringContents = this.value.getBytes();
        final int length = stringContents.length;
        final byte[] bytes = new byte[3 + length];
        bytes[0] = (byte) this.getType();
        // A 2-byte big-endian length. Lengths above 65535 lose their high bits; for example, 70000
        // bytes is written as 4464.
        bytes[1] = (byte) (stringContents.length >>> 8);
        bytes[2] = (byte) (stringContents.length & 0xFF);
        System.arraycopy(stringContents, 0, bytes, 3, length);

        return bytes;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        // A null value hashes to 0, matching equals, which treats two null strings as equal.
        result = prime * result + ( (this.value == null) ? 0 : this.value.hashCode());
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
        else if ( !(obj instanceof StringValue)) {

            same &= false;
        }
        else {

            // all we care about
            final StringValue other = (StringValue) obj;
            if (this.value == null) {
                same &= other.value == null;
            }
            else {
                same &= this.value.equals(other.value);
            }
        }

        return same;
    }
}
