package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A block of MPEG-TS bytes made from a holder, ready to add to a chunk.
 */
public class CupertinoTSHolder extends CupertinoPacketHolder
{
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		super(null, type, codec, false, timecode, timecode90);
		this.block = block;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
