package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/**
 * One chunk of a file's HLS index.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public long getStartTimecode();

	/**
	 * To the next chunk's start, or to the file's last packet, in ms.
	 */
	public long getDuration();
}
