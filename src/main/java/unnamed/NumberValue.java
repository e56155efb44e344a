/*
 * Holds one double. read takes eight bytes through readDouble, and serialize writes the type byte
 * 0x00 followed by the same eight big-endian bytes, nine bytes in all. Cloning is the shallow copy
 * from Value.copy, which is enough for a primitive field.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NumberValue extends Value implements Cloneable {

    public double value;

    @Override
    public final int getType() {

        return 0x00;
    }

    @Override
    final void read(final DataInputStream input) throws IOException {

        this.value = input.readDouble();
    }

    @Override
    protected final byte[] serialize() {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(outputStream);

        // DataOutputStream declares IOException, but the target here is a ByteArrayOutputStream
        // held in memory.
        try {

            output.writeByte(this.getType());
            output.writeDouble(this.value);
        }
        catch (IOException e) {
        }

        return outputStream.toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return super.copy();
    }

    @Override
    public final int hashCode() {

        final int prime = 31;
        int result = 1;
        final long temp = Double.doubleToLongBits(this.value);
        // Folds the 64-bit pattern into an int the way Double.hashCode does; for 1.0 the bits are
        // 0x3FF0000000000000, which folds to 0x3FF00000, so the result is 0x3FF0001F.
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        else if ( !(obj instanceof NumberValue)) {

            same &= false;
        }
        else {

            // all we care about
            final NumberValue other = (NumberValue) obj;
            // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==,
            // which keeps equals consistent with hashCode.
            same &= Double.doubleToLongBits(this.value) == Double.doubleToLongBits(other.value);
        }

        return same;
    }
}
