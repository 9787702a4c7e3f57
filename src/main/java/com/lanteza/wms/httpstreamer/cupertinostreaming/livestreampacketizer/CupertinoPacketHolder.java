package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet on its way into an HLS chunk, timed in ms and 90 kHz units. A parent holder gathers
 * children, such as a chunk's audio, and takes its codec and timecodes from the first.
 */
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private boolean key = false;
	private int dataLen = 0;
	private List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();

	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		this.dataLen = packet == null ? 0 : packet.getSize();
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders.isEmpty())
		{
			codec = holder.codec;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		holders.add(holder);
		dataLen += holder.dataLen;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return holders.size();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	/**
	 * The bytes of the source packets: the packet's size, or the sum of the children's.
	 */
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
