package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

/**
 * A media reader that indexes its file into HLS chunks and fills them.
 */
public interface IMediaReaderCupertino
{
	public void indexFile(HTTPStreamerCupertinoIndexBase index);

	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean sendAllPackets);

	public void close();
}
