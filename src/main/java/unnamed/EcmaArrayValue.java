/*
 * Holds named values in insertion order and reads and writes them as a four-byte count, then name
 * and value pairs, then the end-marker bytes. read skips the count and relies on an end marker, or
 * the stream running dry, to stop. serialize writes the type byte 0x08, the entry count, each name
 * with a two-byte length as writeUTF does, each value's bytes and then EndMarker.endBytes. copy
 * and clone both use deepCopy, which copies every value into a new LinkedHashMap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EcmaArrayValue extends Value implements Cloneable {

    /**
     * LinkedHashMap keeps the order in which entries were read or added, so serialize writes them
     * back in that same order.
     */
    public Map<String, Value> entries = new LinkedHashMap<String, Value>();

    @Override
    public final int getType() {

        return 0x08;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // 0-3 array size, not used
        input.readInt();

        // The count is ignored, so this loop runs until a value decodes as an EndMarker; the name
        // read just before the marker is discarded.
        while (true) {

            // 0-3 String length
            // 4-L String name
            final String key = input.readUTF();

            final Value value = FlvCodec.readValue(input);

            if (value instanceof EndMarker) {

                break;
            }

            // A repeated name replaces the earlier value but keeps its original position in the
            // map.
            this.entries.put(key, value);

            // available() reports the bytes readable without blocking, so a stream that has
            // nothing left also ends the loop, even when no marker was read.
            if (input.available() <= 0) {

                break;
            }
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
            output.writeByte(this.getType());

            // The count written is the map size, which read skips over.
            output.writeInt(this.entries.size());

            for (final Map.Entry<String, Value> obj : this.entries.entrySet()) {

                final Value value = obj.getValue();
                output.writeUTF(obj.getKey());
                output.write(value.toBytes());
            }

            // write our ending marker bytes
            output.write(EndMarker.endBytes);
        }
        catch (IOException e) {
        }

        return outputStream.toByteArray();
    }

    private EcmaArrayValue deepCopy() {

        final EcmaArrayValue ecmaArrayValue = (EcmaArrayValue) super.copy();
        ecmaArrayValue.entries = new LinkedHashMap<String, Value>();

        for (final Map.Entry<String, Value> entry : this.entries.entrySet()) {

            // A null value stays null in the copy instead of being copied; names are strings and
            // are shared.
            final Value value = entry.getValue() == null ? null : entry.getValue().copy();
            final String key = entry.getKey();
            ecmaArrayValue.entries.put(key, value);
        }

        return ecmaArrayValue;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ( (this.entries == null) ? 0 : this.entries.hashCode());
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
        else if ( !(obj instanceof EcmaArrayValue)) {

            same &= false;
        }
        else {

            // all we care about
            final EcmaArrayValue other = (EcmaArrayValue) obj;
            if (this.entries == null) {

                same &= other.entries == null;
            }
            else {

                same &= this.entries.equals(other.entries);
            }
        }

        return same;
    }
}
