/*
 * Holds the state shared by the HLS index of one stream: the application context, the stream name
 * and extension, the optional encryption info, the chunk target length and the list of index
 * items. init stores the context and names, and open and close both empty the list, so each open
 * starts the index from scratch. Subclasses fill the list in indexFile and write one item's media
 * in fillChunk. MediaReaderFLVCupertino.indexFile appends straight to indexItems and reads
 * chunkDurationTarget.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The HLS index of one stream: the chunks it is cut into, and what fills them.
 */
public abstract class HTTPStreamerCupertinoIndexBase
{
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String streamName = null;
	protected String streamExt = null;
	protected CupertinoEncInfo encInfo = null;
	/**
	 * The length a chunk is cut at, in milliseconds, at the next key frame.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * getIndexItems returns this list itself, not a copy, so a caller sees items that readers
	 * append later.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> indexItems = new ArrayList<IHTTPStreamerCupertinoIndexItem>();

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String requestPath)
	{
		this.appContext = appContext;
		// Taken from the context once, at init.
		this.appInstance = appContext.getAppInstance();
		this.streamName = streamName;
		this.streamExt = streamExt;
	}

	/**
	 * Starts a new index.
	 */
	public void open()
	{
		indexItems.clear();
	}

	public void close()
	{
		indexItems.clear();
	}

	public List<IHTTPStreamerCupertinoIndexItem> getIndexItems()
	{
		return indexItems;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean sendAllPackets);

	public abstract void indexFile(IHTTPStreamerSession httpSession);

	public abstract ID3Frames getID3FramesHeaderAudio();

	public abstract ID3Frames getID3FramesFooterAudio();
}
