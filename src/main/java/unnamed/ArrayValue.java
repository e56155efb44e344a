/*
 * Holds an ordered list of nested values and converts it to and from a length-prefixed binary
 * form. read takes a four-byte count and then decodes that many values through FlvCodec.readValue,
 * while serialize writes the type byte, the count and each item's own bytes. copy and clone both
 * go through deepCopy, so a copy gets its own list with a copy of every item. Equality and hashing
 * depend only on the list contents.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple wrapper that contains a {@link List} of {@link Value Value}s.
 * @see #items
 */
public final class ArrayValue extends Value implements Cloneable {

    /**
     * The underlying {@link List} for this object
     */
    private List<Value> items = new ArrayList<Value>();

    @Override
    public final int getType() {

        return 0x0a;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // 0-3 array size
        final int size = input.readInt();
        // A negative count is rejected before the loop runs; a count of zero leaves an empty list.
        if (size < 0) {
            throw new IOException("Invalid array size: " + size);
        }
        // The list is replaced, not appended to, so reading into the same object twice does not
        // keep items from the first read.
        this.items = new ArrayList<Value>();

        // Build each item
        for (int index = 0; index < size; index++) {

            final Value value = FlvCodec.readValue(input);
            this.items.add(value);
        }
    }

    @Override
    public final Value copy() {

        return this.deepCopy();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return this.deepCopy();
    }

    @Override
    protected final byte[] serialize() {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(outputStream);

        try {
            // The layout is the type byte 0x0a, a big-endian int count and then each item; two
            // items give 0a 00 00 00 02 followed by both items' bytes.
            output.writeByte(this.getType());

            output.writeInt(this.items.size());

            for (final Value obj : this.items) {

                output.write(obj.toBytes());
            }
        }
        catch (IOException e) {
        }

        return outputStream.toByteArray();
    }

    private ArrayValue deepCopy() {

        final ArrayValue arrayValue = (ArrayValue) super.copy();
        // The cloned list is cleared at once, so only the ArrayList itself is reused; without this
        // step super.copy() would leave both objects sharing one list.
        arrayValue.items = (List<Value>) ((ArrayList<Value>) this.items).clone();
        arrayValue.items.clear();

        for (final Value value : this.items) {

            final Value theClone = value.copy();
            arrayValue.items.add(theClone);
        }

        return arrayValue;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        // With a null list the result is 31, matching equals, which treats two null lists as
        // equal.
        result = prime * result + ( (this.items == null) ? 0 : this.items.hashCode());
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
        else if ( !(obj instanceof ArrayValue)) {

            same &= false;
        }
        else {

            // all we care about
            final ArrayValue other = (ArrayValue) obj;
            if (this.items == null) {
                same &= other.items == null;
            }
            else {
                same &= this.items.equals(other.items);
            }
        }

        return same;
    }
}
