// Stand-in for the server's DVR manifest entry: one recorded chunk of one type.
package com.lanteza.wms.dvr;

public class DvrManifestEntry
{
	private final int type;
	private final int index;
	private final long startTimecode;
	private final long stopTimecode;
	private final DvrChunk chunk;

	public DvrManifestEntry(int type, int index, long startTimecode, long stopTimecode, DvrChunk chunk)
	{
		this.type = type;
		this.index = index;
		this.startTimecode = startTimecode;
		this.stopTimecode = stopTimecode;
		this.chunk = chunk;
	}

	public int getType() { return type; }

	public int getIndex() { return index; }

	public long getStartTimecode() { return startTimecode; }

	public long getStopTimecode() { return stopTimecode; }

	public DvrChunk getChunk() { return chunk; }
}
