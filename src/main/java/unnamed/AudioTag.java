/*
 * Decodes and re-encodes the audio header of an FLV audio tag. While the FlvTag stream constructor
 * runs, readHeaderBytes reads one flags byte into codec, sampleRate, sampleSize and channels. For
 * AAC it also reads a packet-type byte. FlvTag appends the returned bytes to its raw header and
 * subtracts their count from the body size. A tag built with the no-argument constructor has no
 * raw header, so FlvTag.getBytes calls buildHeaderBytes to pack the fields back into the same
 * layout.
 */
package unnamed;

import java.io.IOException;

/**
 * Audio tag within an FLV file.
 */

public final class AudioTag extends FlvTag 
implements Cloneable {
	
	// Codec IDs
	public enum AudioCodec { Unknown, Uncompressed, ADPCM, MP3, NellymoserMono, Nellymoser, AAC }
	
	// Sample rates
	public enum SampleRate { Unknown, R55KHz, R11KHz, R22KHz, R44KHz}

	// Sample sizes
	public enum SampleSize { S8Bit, S16bit }

	public enum Channels { Mono, Stereo }
		
	// AAC packet types
	public enum AacPacketType { SequenceHeader, RawData }
	
	/**
	 * readHeaderBytes assigns these fields during the superclass constructor. That works only
	 * because they have no initializers; an initializer would overwrite the decoded value after
	 * super returns.
	 */
	public AudioCodec codec; 

	/**
	 * Set only for AAC tags; stays null otherwise.
	 */
	public AacPacketType aacPacketType;
	
	public SampleRate sampleRate;
	private SampleSize sampleSize;
	public Channels channels;
 
	/**
	 * copy clones the raw header and body arrays and keeps the runtime class, so the cast holds.
	 */
	public Object clone() throws CloneNotSupportedException {
		return (AudioTag) super.copy();
	}

	public AudioTag() {
	}

	public AudioTag (PushbackTagStream input) throws IOException, FlvFormatException {
		super (input);
	}
	
	protected final byte[] readHeaderBytes(PushbackTagStream input) throws IOException, FlvFormatException {
		// see the flv and swf specs for documentation on these bitfields
		
		int head = input.read();

		// The top nibble is the codec ID. For example, 0xAF gives 10 (AAC), rate bits 3 (R44KHz),
		// size bit 1 (S16bit) and channel bit 1 (Stereo). Unlisted IDs become Unknown.
		switch ((head & 0xf0) >> 4) {
			case 0: codec = AudioCodec.Uncompressed; break;
			case 1: codec = AudioCodec.ADPCM; break;
			case 2: codec = AudioCodec.MP3; break;
			case 5: codec = AudioCodec.NellymoserMono; break;
			case 6: codec = AudioCodec.Nellymoser; break;
			case 10: codec = AudioCodec.AAC; break;
				
			default: codec = AudioCodec.Unknown; break;
		}
		
		switch ((head & 0xc) >> 2) {
			case 0: sampleRate = SampleRate.R55KHz; break;
			case 1: sampleRate = SampleRate.R11KHz; break;
			case 2: sampleRate = SampleRate.R22KHz; break;
			case 3: sampleRate = SampleRate.R44KHz; break;
			
			default: sampleRate = SampleRate.Unknown; break;
		}
		
		sampleSize = ((head & 0x2) >> 1) == 0 ? SampleSize.S8Bit : SampleSize.S16bit;
		channels = ((head & 0x1) == 0) ? Channels.Mono : Channels.Stereo;

		byte[] result;
		
		// read AAC packet type
		if (codec == AudioCodec.AAC) {
			int packetType = input.read();
			// Any packet-type value other than 0 is treated as raw data.
			aacPacketType = (packetType == 0) ? AacPacketType.SequenceHeader : AacPacketType.RawData;
			
			// Both bytes are returned, so FlvTag keeps them in the raw header and takes two off
			// the body size.
			result = new byte[] { (byte) head, (byte) packetType };
		} else {
			result = new byte[] { (byte) head };
		}
		
		return result;
	}
	
	public final byte getType() {
		return 8; 
	}

	protected final byte[] buildHeaderBytes() {
		byte codecId = -1;
		byte rate = -1;
		byte size = -1;
		byte chans = -1;
		
		// codec, sampleRate and channels must be set, because a switch on a null enum throws
		// NullPointerException. A null sampleSize falls back to 8-bit, and Unknown values encode
		// as 0.
		switch (codec) {
			case Uncompressed: codecId = 0; break;
			case ADPCM: codecId = 1; break;
			case MP3: codecId = 2; break;
				
			// Each Nellymoser variant writes the ID it was read from: NellymoserMono is 5 and
			// Nellymoser is 6.
			case Nellymoser: codecId = 6; break;
			case NellymoserMono: codecId = 5; break;
				
			case AAC: codecId = 10; break;

			default: codecId = 0; break;
		}
		
		switch (sampleRate) {
			case R55KHz: rate = 0; break;
			case R11KHz: rate = 1; break;
			case R22KHz: rate = 2; break;
			case R44KHz: rate = 3; break;

			default: rate = 0; break;
		}
		
		switch (sampleSize == null ? SampleSize.S8Bit : sampleSize) {
			case S8Bit: size = 0; break;
			case S16bit: size = 1; break;

			default: size = 0; break;
		}

		switch (channels) {
			case Mono: chans = 0; break;
			case Stereo: chans = 1; break;

			default: chans = 0; break;
		}
		
		// Reverses the read: AAC (10), R44KHz (3), S16bit (1) and Stereo (1) give 160 + 12 + 2 + 1
		// = 175, the byte 0xAF.
		byte head = (byte) ((codecId << 4) | (rate << 2) | (size << 1) | (chans));
		
		if (codec == AudioCodec.AAC) {
			byte type = (aacPacketType == AacPacketType.SequenceHeader) ? (byte) 0 : (byte) 1;
			return new byte[] { head, type };
		} else {
			return new byte[] { head };
		}
	}
	
	/**
	 * getBody and getBodySize call this only while body is null, so a built audio tag ends up with
	 * an empty body of size 0.
	 */
	protected final byte[] buildBody() {
		return new byte[0];
	}

	public final int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((aacPacketType == null) ? 0 : aacPacketType.hashCode());
		result = prime * result + ((codec == null) ? 0 : codec.hashCode());
		result = prime * result + ((sampleRate == null) ? 0 : sampleRate.hashCode());
		result = prime * result + ((sampleSize == null) ? 0 : sampleSize.hashCode());
		result = prime * result + ((channels == null) ? 0 : channels.hashCode());
		return result;
	}

	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof AudioTag))
			return false;
		AudioTag other = (AudioTag) obj;
		if (aacPacketType == null) {
			if (other.aacPacketType != null)
				return false;
		} else if (!aacPacketType.equals(other.aacPacketType))
			return false;
		if (codec == null) {
			if (other.codec != null)
				return false;
		} else if (!codec.equals(other.codec))
			return false;
		if (sampleRate == null) {
			if (other.sampleRate != null)
				return false;
		} else if (!sampleRate.equals(other.sampleRate))
			return false;
		if (sampleSize == null) {
			if (other.sampleSize != null)
				return false;
		} else if (!sampleSize.equals(other.sampleSize))
			return false;
		if (channels == null) {
			if (other.channels != null)
				return false;
		} else if (!channels.equals(other.channels))
			return false;
		return true;
	}

}
