/*
 * Holds named values in insertion order and reads and writes them as name and value pairs closed
 * by the end-marker bytes, with no count in front. read alternates readUTF names with
 * FlvCodec.readValue values until a value is an EndMarker or no bytes remain. serialize writes the
 * type byte 0x03, each name with its two-byte length, each value's own bytes and then
 * EndMarker.endBytes. copy and clone both build a deep copy in a new LinkedHashMap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ObjectValue extends Value implements Cloneable {

    private Map<String, Value> entries = new LinkedHashMap<String, Value>();

    @Override
    public final int getType() {

        return 0x03;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        // No count is read, so an end marker or an exhausted stream is the only way out; the name
        // read just before the marker is dropped.
        while (true) {

            // 0-3 String length
            // 4-L String name
            final String key = input.readUTF();

            final Value value = FlvCodec.readValue(input);

            if (value instanceof EndMarker) {

                break;
            }

            // A duplicate name overwrites the earlier value but keeps its first position in the
            // map.
            this.entries.put(key, value);

            // available() counts the bytes readable without blocking, so a stream that ends
            // without a marker also stops the loop here.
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
            // Unlike the ECMA array, no entry count follows the type byte, and read does not
            // expect one.
            output.writeByte(this.getType());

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

    private ObjectValue deepCopy() {

        // super.copy() leaves the copy sharing the original's map, so the map is replaced before
        // the loop fills it and the two objects stay independent.
        final ObjectValue arrayValue = (ObjectValue) super.copy();
        arrayValue.entries = new LinkedHashMap<String, Value>();

        for (final Map.Entry<String, Value> entry : this.entries.entrySet()) {

            // Null values stay null; names are immutable strings and are shared.
            final Value value = entry.getValue() == null ? null : entry.getValue().copy();
            final String key = entry.getKey();
            arrayValue.entries.put(key, value);
        }

        return arrayValue;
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
        else if ( !(obj instanceof ObjectValue)) {

            same &= false;
        }
        else {

            // all we care about
            final ObjectValue other = (ObjectValue) obj;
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
