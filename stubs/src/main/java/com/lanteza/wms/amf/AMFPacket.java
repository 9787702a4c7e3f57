// Stand-in for the server's packet: an FLV-typed body with its absolute timecode (ms).
package com.lanteza.wms.amf;

public class AMFPacket
{
	private final int type;
	private final long absTimecode;
	private final byte[] data;

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType() { return type; }

	public long getAbsTimecode() { return absTimecode; }

	public byte[] getData() { return data; }

	public int getSize() { return data.length; }
}
