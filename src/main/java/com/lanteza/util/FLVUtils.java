package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads FLV tags and the codec fields at the start of their bodies. An audio body starts with the
 * sound format in its upper four bits (10 AAC, 2 MP3); a video body starts with the frame type
 * (1 key frame) and the codec id (7 AVC). For AAC and AVC the second byte is 0 for codec config.
 */
public class FLVUtils
{
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_VIDEO_H264 = 7;

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? (packet.getData()[0] & 0xFF) >> 4 : -1;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? packet.getData()[0] & 0x0F : -1;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 8 && packet.getSize() > 1 && getAudioCodec(packet) == CODEC_AUDIO_AAC && packet.getData()[1] == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 1 && getVideoCodec(packet) == CODEC_VIDEO_H264 && packet.getData()[1] == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && packet.getSize() > 0 && (packet.getData()[0] & 0xF0) == 0x10;
	}

	/**
	 * Reads one FLV tag and the tag size after it. Null at the end of the input.
	 */
	public static AMFPacket readTag(DataInput in) throws IOException
	{
		int header;
		try
		{
			header = in.readInt();
		}
		catch (EOFException e)
		{
			return null;
		}
		int timestamp = in.readInt();
		in.skipBytes(3);
		byte[] data = new byte[header & 0xFFFFFF];
		in.readFully(data);
		in.skipBytes(4);
		return new AMFPacket(header >>> 24 & 0x1F, (timestamp >>> 8) | (timestamp & 0xFFL) << 24, data);
	}
}
