// Stand-in for the server's DVR chunk: its packets stored as FLV tags.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DvrChunk
{
	private final ByteArrayOutputStream tags = new ByteArrayOutputStream();
	private final MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
	private final MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();

	/**
	 * Writes the packet as an FLV tag.
	 */
	public void addPacket(AMFPacket packet) throws IOException
	{
		DataOutputStream out = new DataOutputStream(tags);
		long timecode = packet.getAbsTimecode();
		out.writeInt(packet.getType() << 24 | packet.getSize());
		out.writeInt((int)(timecode << 8) | (int)(timecode >>> 24 & 0xFF));
		out.write(new byte[3]);
		out.write(packet.getData());
		out.writeInt(11 + packet.getSize());
	}

	public byte[] getTags() { return tags.toByteArray(); }

	public MediaCodecInfoAudio getMediaInfoAudio() { return mediaInfoAudio; }

	public MediaCodecInfoVideo getMediaInfoVideo() { return mediaInfoVideo; }
}
