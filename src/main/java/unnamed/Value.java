/*
 * Base of every encoded value: a subclass supplies a type code, reads its payload from a
 * DataInputStream and builds its bytes in serialize, which toBytes exposes. copy uses Object.clone
 * for a field-by-field shallow copy, which container subclasses override to copy their children;
 * clone defers to copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class Value implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {

        return copy();
    }

    @Override
    public String toString() {

        // Lists the fields by reflection, so a subclass's own fields appear without an override.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Used to deep copy Object values
     *
     * @return A unique deep copy of this Value
     */
    public Value copy() {

        try {
            return (Value) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Value implements Cloneable, so super.clone() cannot throw here.
            throw new AssertionError(); // Can't happen
        }
    }

    public abstract int getType();

    abstract void read(DataInputStream input) throws IOException;

    public final byte[] toBytes() {

        return serialize();
    }

    protected abstract byte[] serialize();
}
