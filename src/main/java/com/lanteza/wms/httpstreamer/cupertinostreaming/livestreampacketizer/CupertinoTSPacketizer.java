package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Writes H.264 and AAC (or MP3) as MPEG-TS, a frame or audio block a PES. Keeps the codec config
 * and the continuity counters from one call to the next.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKET_SIZE = 188;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x100;
	public static final int PID_AUDIO = 0x101;

	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final byte[] ACCESS_UNIT_DELIMITER = {0, 0, 0, 1, 9, (byte)0xF0};

	private int[] continuityCounters = new int[0x2000];
	private byte[] parameterSets = null;
	private int nalLengthSize = 4;
	private byte[] aacConfig = null;

	/**
	 * The PAT and the PMT of program number pid, with continuity counter count.
	 */
	public byte[] getTSHeader(int pid, int count)
	{
		byte[] pat = {0, 0, (byte)0xB0, 13, 0, 1, (byte)0xC1, 0, 0, (byte)(pid >> 8), (byte)pid, (byte)(0xE0 | PID_PMT >> 8), (byte)PID_PMT, 0, 0, 0, 0};
		byte[] pmt = {0, 2, (byte)0xB0, 23, (byte)(pid >> 8), (byte)pid, (byte)0xC1, 0, 0, (byte)(0xE0 | PID_VIDEO >> 8), (byte)PID_VIDEO, (byte)0xF0, 0,
			0x1B, (byte)(0xE0 | PID_VIDEO >> 8), (byte)PID_VIDEO, (byte)0xF0, 0,
			0x0F, (byte)(0xE0 | PID_AUDIO >> 8), (byte)PID_AUDIO, (byte)0xF0, 0, 0, 0, 0, 0};
		byte[] header = new byte[2 * TS_PACKET_SIZE];
		writeSection(header, 0, 0, pat, count);
		writeSection(header, TS_PACKET_SIZE, PID_PMT, pmt, count);
		return header;
	}

	/**
	 * Keeps the SPS and PPS of an AVC sequence header, in Annex B form, and the NAL length size.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		nalLengthSize = (data[9] & 3) + 1;
		ByteArrayOutputStream sets = new ByteArrayOutputStream();
		int pos = 10;
		for (int list = 0; list < 2; list++)
		{
			int count = data[pos++] & (list == 0 ? 0x1F : 0xFF);
			for (int i = 0; i < count; i++)
			{
				int len = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
				sets.write(START_CODE, 0, 4);
				sets.write(data, pos + 2, len);
				pos += 2 + len;
			}
		}
		parameterSets = sets.toByteArray();
	}

	/**
	 * An AVC frame as one PES with PTS and DTS, SPS and PPS before a key frame, and the PCR in its
	 * first TS packet. Null when the packet is not an AVC frame, such as an end of sequence.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		byte[] data = holder.getPacket().getData();
		if (holder.getCodec() != FLVUtils.CODEC_VIDEO_H264 || data.length < 5 || data[1] != 1)
			return null;
		ByteArrayOutputStream annexB = new ByteArrayOutputStream(data.length + 64);
		annexB.write(ACCESS_UNIT_DELIMITER, 0, ACCESS_UNIT_DELIMITER.length);
		if (holder.isKey() && parameterSets != null)
			annexB.write(parameterSets, 0, parameterSets.length);
		for (int pos = 5; pos + nalLengthSize <= data.length; )
		{
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++)
				len = len << 8 | data[pos++] & 0xFF;
			annexB.write(START_CODE, 0, 4);
			annexB.write(data, pos, Math.min(len, data.length - pos));
			pos += len;
		}
		// the composition time offset is a signed 24-bit count of milliseconds
		int compositionTime = data[2] << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
		long dts = holder.getTimecode90();
		return toTS(PID_VIDEO, toPES(0xE0, annexB.toByteArray(), dts + compositionTime * 90L, dts), dts);
	}

	/**
	 * The AAC frames with ADTS headers from the last AAC config seen. Null when there is none.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			byte[] data = holder.getPacket().getData();
			if (holder.isCodecConfig())
				aacConfig = data;
			else if (aacConfig != null && data.length > 2)
			{
				int objectType = (aacConfig[2] & 0xFF) >> 3;
				int frequencyIndex = (aacConfig[2] & 7) << 1 | (aacConfig[3] & 0xFF) >> 7;
				int channels = aacConfig[3] >> 3 & 0x0F;
				int length = data.length - 2 + 7;
				byte[] adts = {(byte)0xFF, (byte)0xF1, (byte)((objectType - 1) << 6 | frequencyIndex << 2 | channels >> 2),
					(byte)((channels & 3) << 6 | length >> 11), (byte)(length >> 3), (byte)((length & 7) << 5 | 0x1F), (byte)0xFC};
				frames.write(adts, 0, adts.length);
				frames.write(data, 2, data.length - 2);
			}
		}
		return frames.size() > 0 ? frames.toByteArray() : null;
	}

	/**
	 * The MP3 frames of the list, as they are. Null when there is none.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			byte[] data = holder.getPacket().getData();
			frames.write(data, 1, data.length - 1);
		}
		return frames.size() > 0 ? frames.toByteArray() : null;
	}

	/**
	 * The audio of the list as one PES, timed by its first frame, in TS packets.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (holder.isCodecConfig())
				continue;
			byte[] frames = holder.getCodec() == FLVUtils.CODEC_AUDIO_AAC ? audioPacketsToAAC(holders) : audioPacketsToMP3(holders);
			return frames == null ? null : toTS(PID_AUDIO, toPES(0xC0, frames, holder.getTimecode90(), -1), -1);
		}
		return null;
	}

	/**
	 * A PES with a PTS, and a DTS when dts is not negative; length 0 when over 16 bits.
	 */
	private static byte[] toPES(int streamId, byte[] payload, long pts, long dts)
	{
		int headerLength = dts >= 0 ? 10 : 5;
		byte[] pes = new byte[9 + headerLength + payload.length];
		int length = 3 + headerLength + payload.length;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		if (length <= 0xFFFF)
		{
			pes[4] = (byte)(length >> 8);
			pes[5] = (byte)length;
		}
		pes[6] = (byte)0x80;
		pes[7] = (byte)(dts >= 0 ? 0xC0 : 0x80);
		pes[8] = (byte)headerLength;
		writeTimestamp(pes, 9, dts >= 0 ? 3 : 2, pts);
		if (dts >= 0)
			writeTimestamp(pes, 14, 1, dts);
		System.arraycopy(payload, 0, pes, 9 + headerLength, payload.length);
		return pes;
	}

	private static void writeTimestamp(byte[] pes, int at, int prefix, long timestamp)
	{
		pes[at] = (byte)(prefix << 4 | (timestamp >> 29 & 0x0E) | 1);
		pes[at + 1] = (byte)(timestamp >> 22);
		pes[at + 2] = (byte)(timestamp >> 14 | 1);
		pes[at + 3] = (byte)(timestamp >> 7);
		pes[at + 4] = (byte)(timestamp << 1 | 1);
	}

	/**
	 * A PES in TS packets, the PCR in the first when pcr is not negative, the last stuffed.
	 */
	private byte[] toTS(int pid, byte[] pes, long pcr)
	{
		ByteArrayOutputStream ts = new ByteArrayOutputStream((pes.length / 184 + 2) * TS_PACKET_SIZE);
		for (int pos = 0; pos < pes.length; )
		{
			int pcrLength = pos == 0 && pcr >= 0 ? 8 : 0;
			int payload = Math.min(184 - pcrLength, pes.length - pos);
			int adaptation = 184 - payload;
			ts.write(0x47);
			ts.write((pos == 0 ? 0x40 : 0) | pid >> 8);
			ts.write(pid);
			ts.write((adaptation > 0 ? 0x30 : 0x10) | continuityCounters[pid]++ & 0x0F);
			if (adaptation > 0)
			{
				byte[] field = new byte[adaptation];
				Arrays.fill(field, (byte)0xFF);
				field[0] = (byte)(adaptation - 1);
				if (adaptation > 1)
					field[1] = (byte)(pcrLength > 0 ? 0x10 : 0);
				if (pcrLength > 0)
				{
					byte[] pcrBytes = {(byte)(pcr >> 25), (byte)(pcr >> 17), (byte)(pcr >> 9), (byte)(pcr >> 1), (byte)(pcr << 7 | 0x7E), 0};
					System.arraycopy(pcrBytes, 0, field, 2, 6);
				}
				ts.write(field, 0, adaptation);
			}
			ts.write(pes, pos, payload);
			pos += payload;
		}
		return ts.toByteArray();
	}

	private static void writeSection(byte[] header, int at, int pid, byte[] section, int count)
	{
		int crc = -1;
		for (int i = 1; i < section.length - 4; i++)
		{
			crc ^= section[i] << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
		}
		for (int i = 0; i < 4; i++)
			section[section.length - 4 + i] = (byte)(crc >> 24 - 8 * i);
		Arrays.fill(header, at, at + TS_PACKET_SIZE, (byte)0xFF);
		header[at] = 0x47;
		header[at + 1] = (byte)(0x40 | pid >> 8);
		header[at + 2] = (byte)pid;
		header[at + 3] = (byte)(0x10 | count & 0x0F);
		System.arraycopy(section, 0, header, at + 4, section.length);
	}
}
