/*
 * Decodes and re-encodes the video header of an FLV video tag. During the FlvTag stream
 * constructor, readHeaderBytes reads one byte holding the codec ID (low nibble) and frame type
 * (high nibble). For AVC it reads four more bytes holding the packet type and composition time.
 * FlvTag keeps these bytes in its raw header and takes their count off the body size.
 * buildHeaderBytes packs the fields back when a tag has no raw header.
 */
package unnamed;

import java.io.IOException;

/**
 * Video or user data tag within a FLV file.
 */

public final class VideoTag extends FlvTag 
implements Cloneable {
	
	// Codec IDs
	public enum VideoCodec { Unknown, SorensenH263, ScreenVideo, On2VP6, On2VP6Alpha, ScreenVideo2, AVC }

	/**
	 *		1: keyframe for AVC, a seekable frame
	 *		2: inter frame for AVC, a non-seekable frame
	 *		3: disposable inter frame for H.263, a non-seekable frame
	 *		4: generated keyframe for server use only
	 *		5: video info/command frame
	 */
	public enum FrameType { Unknown, KeyFrame, InterFrame, DisposableInterFrame, GeneratedKeyFrame, VideoInfo }

	
	// AVC packet types
	public enum AvcPacketType { Unknown, SequenceHeader, NALU, EndOfSequence }
		
	/**
	 * These fields are assigned from inside the superclass constructor. They must stay without
	 * initializers, or the decoded values would be reset after super returns.
	 */
	private VideoCodec codec;
	private FrameType frameType;
	private AvcPacketType avcPacketType;
	private int compositionTime;

	public Object clone() throws CloneNotSupportedException {
		return (VideoTag) super.copy();
	}

	public VideoTag() {	
	}

	public VideoTag(PushbackTagStream buf) throws IOException, FlvFormatException {
		super (buf);
	}

	protected final byte[] readHeaderBytes(PushbackTagStream input) throws IOException, FlvFormatException {
		// see the flv and swf specs for documentation on these bitfields
		int head = input.read();
		
		// The low nibble is the codec, unlike AudioTag, where it is the high nibble. For example,
		// 0x17 gives codec 7 (AVC) and frame type 1 (KeyFrame).
		switch (head & 0xf) {
			case 2: codec = VideoCodec.SorensenH263; break;
			case 3: codec = VideoCodec.ScreenVideo; break;
			case 4: codec = VideoCodec.On2VP6; break;
			case 5: codec = VideoCodec.On2VP6Alpha; break;
			case 6: codec = VideoCodec.ScreenVideo2; break;
			case 7: codec = VideoCodec.AVC; break;
			
			default: codec = VideoCodec.Unknown; break;
		}
		
		switch ((head & 0xf0) >> 4) {
			case 1: frameType = FrameType.KeyFrame; break;
			case 2: frameType = FrameType.InterFrame; break;
			case 3: frameType = FrameType.DisposableInterFrame; break;
			case 4: frameType = FrameType.GeneratedKeyFrame; break;
			case 5: frameType = FrameType.VideoInfo; break;
			
			default: frameType = FrameType.Unknown; break;
		}

		byte[] result;

		if (codec != VideoCodec.AVC) {
			result = new byte[] { (byte) head };
		} else {
			// AVC adds four bytes. The first is the packet type, and compositionTime is decoded
			// from the block with readUInt24, the helper FlvTag uses for its body size.
			byte[] data = new byte[4];
			input.readFully(data, data.length);
			
			switch (data[0]) {
				case 0: avcPacketType = AvcPacketType.SequenceHeader; break;
				case 1: avcPacketType = AvcPacketType.NALU; break;
				case 2: avcPacketType = AvcPacketType.EndOfSequence; break;
				
				default: avcPacketType = AvcPacketType.Unknown; break;
			}
			
			compositionTime = FlvCodec.readUInt24(data);

			// All five bytes are returned, so FlvTag takes five off the body size.
			result = new byte[] { (byte) head, data[0], data[1], data[2], data[3] };
		}
		
		return result;
	}
	
	public final byte[] buildHeaderBytes() {
		// One byte for non-AVC codecs. AVC adds the packet type and three composition-time bytes,
		// which start as zero.
		byte[] extraHeader = new byte[(codec == VideoCodec.AVC) ? 5 : 1];
		
		int codecId = -1;
		int type = -1;
		
		// codec and frameType must be non-null, because a switch on a null enum throws
		// NullPointerException.
		switch (codec) {
			case SorensenH263: codecId = 2; break;
			case ScreenVideo: codecId = 3; break;
			case On2VP6: codecId = 4; break;
			case On2VP6Alpha: codecId = 5; break;
			case ScreenVideo2: codecId = 6; break;
			case AVC: codecId = 7; break;
		}
		
		switch (frameType) {
			case KeyFrame: type = 1; break;
			case InterFrame: type = 2; break;
			case DisposableInterFrame: type = 3; break;
			case GeneratedKeyFrame: type = 4; break;
			case VideoInfo: type = 5;
			// default: type = -1
		}

		// bottom nibble codec id, top nibble type
		extraHeader[0] = (byte) (codecId | (type << 4));
		
		// fill in AVC packet header
		if (codec == VideoCodec.AVC) {
			int packetType;
			// avcPacketType must be set for AVC tags for the same reason; Unknown encodes as 1.
			switch (avcPacketType) {
				case SequenceHeader: packetType = 0; break;
				case NALU: packetType = 1; break;
				case EndOfSequence: packetType = 2; break;
				
				default: packetType = 1; break;
			}

			extraHeader[1] = (byte) packetType;
			
			int length = compositionTime;
			// Only NALU packets carry the composition time, written from index 2. Other packet
			// types leave bytes 2 to 4 at zero.
			if (avcPacketType == AvcPacketType.NALU) {
				FlvCodec.writeUInt24(length, extraHeader, 2);
			}
		}

		return extraHeader;
	}
	
	/**
	 * Returns an empty body, so a built video tag has body size 0 once getBody or getBodySize
	 * runs.
	 */
	public final byte[] buildBody() {
		return new byte[0];
	}
	
	public final byte getType() {
		return 9;
	}

	public final int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + compositionTime;
		result = prime * result + ((avcPacketType == null) ? 0 : avcPacketType.hashCode());
		result = prime * result + ((codec == null) ? 0 : codec.hashCode());
		result = prime * result + ((frameType == null) ? 0 : frameType.hashCode());
		return result;
	}

	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof VideoTag))
			return false;
		VideoTag other = (VideoTag) obj;
		if (compositionTime != other.compositionTime)
			return false;
		if (avcPacketType == null) {
			if (other.avcPacketType != null)
				return false;
		} else if (!avcPacketType.equals(other.avcPacketType))
			return false;
		if (codec == null) {
			if (other.codec != null)
				return false;
		} else if (!codec.equals(other.codec))
			return false;
		if (frameType == null) {
			if (other.frameType != null)
				return false;
		} else if (!frameType.equals(other.frameType))
			return false;
		return true;
	}

}
