/*
 * Parses an FLV script tag's body, already read by FlvTag, into a name and a value. The first
 * value from FlvCodec.readValue is cast to StringValue, so a body that starts with anything else
 * fails with ClassCastException. The second value becomes value. buildBody writes name then value
 * again for tags without a body. copy and clone also give the new tag value.copy().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class for script tags in FLV
 */

public final class ScriptTag extends FlvTag 
implements Cloneable {
	
	public String name;
	public Value value;
	
	public ScriptTag(PushbackTagStream input) 
	throws IOException, FlvFormatException {
		super (input);
		
		DataInputStream dis = null;
		
		try {
			// body was filled by the superclass constructor, which has finished by this point.
			ByteArrayInputStream bais = new ByteArrayInputStream(body);
			dis = new DataInputStream(bais);
			
			name = ((StringValue) FlvCodec.readValue(dis)).value;
			value = FlvCodec.readValue(dis);
		} finally {
			if (dis != null) dis.close();
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		return copyScript();
	}

	public final FlvTag copy() {
		return copyScript();
	}
	
	public final byte getType() {
		return 18;
	}

	protected final byte[] buildBody() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			dos.write(new StringValue(name).toBytes());
			dos.write(value.toBytes());
		} catch (IOException ex) {
		}
		
		return baos.toByteArray();
	}
	
	private ScriptTag copyScript() {
		// super.copy clones the arrays but would share value, hence the separate copy.
		ScriptTag copy = (ScriptTag) super.copy();
		copy.value = value.copy();
		
		return copy;
	}

	public final int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ScriptTag))
			return false;
		ScriptTag other = (ScriptTag) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
