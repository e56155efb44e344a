/*
 * Holds one string in the length-prefixed modified UTF-8 form that DataInputStream.readUTF reads.
 * read decodes it that way, and serialize encodes it with toModifiedUtf8 and writes the type byte
 * 0x02, a two-byte big-endian length and then the encoded bytes. Cloning is the shallow copy from
 * Value, so the copy shares the immutable string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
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

        final String string = input.readUTF();
        this.value = string;
    }

    @Override
    protected final byte[] serialize() {

        // Encoded as modified UTF-8, the same encoding that read decodes with readUTF.
        final byte[] stringContents = toModifiedUtf8(this.value);
        final int length = stringContents.length;
        final byte[] bytes = new byte[3 + length];
        bytes[0] = (byte) this.getType();
        // The high length byte comes first and then the low one; 300 encoded bytes give 0x01 and
        // then 0x2C, the order readUTF expects.
        bytes[1] = (byte) (stringContents.length >>> 8);
        bytes[2] = (byte) (stringContents.length & 0xFF);
        System.arraycopy(stringContents, 0, bytes, 3, length);

        return bytes;
    }

    private static byte[] toModifiedUtf8(final String s) {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Characters 1 to 127 take one byte; the zero character is left out of this range, so
            // it falls to the two-byte branch and becomes C0 80, as modified UTF-8 requires.
            if (c >= 0x0001 && c <= 0x007F) {
                out.write(c);
            }
            else if (c <= 0x07FF) {
                // Characters up to 0x7FF take two bytes; 'é' (0xE9) gives 0xC0 | 3 = 0xC3, and
                // then 0x80 | 0x29 = 0xA9.
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            }
            else {
                // Anything above 0x7FF, including each half of a surrogate pair, takes three
                // bytes, so a character outside the basic plane becomes six bytes instead of
                // standard UTF-8's four.
                out.write(0xE0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            }
        }
        return out.toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        // A null string hashes to 31, matching equals, which treats two null strings as equal.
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
