/*
 * Serves a stored media file as HLS VOD. init creates a disconnected stream named after the
 * request path and works out the encryption info. open picks a media reader by extension plus
 * "cupertino" and keeps it only if it implements IMediaReaderCupertino. indexFile and fillChunk
 * pass their work to that reader. fillChunk notifies the VOD listeners, wraps the reader's blocks
 * in optional ID3 header and footer blocks, encrypts when encryption info exists, and notifies
 * again. The expected order is init, open, indexFile, fillChunk calls, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Stays null until open succeeds. While it is null, indexFile does nothing and fillChunk
	 * writes only the ID3 blocks.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String cupertinoEncryptionBaseURL = null;
	private String cupertinoEncryptionLiveRepeaterSharedSecret = null;
	
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();

	public HTTPStreamerCupertinoIndexFile()
	{
		super();
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean sendAllPackets)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, sendAllPackets);
		// When sendAllPackets is true, the *Audio header/footer pair is used. Otherwise the plain
		// pair is used. An empty frame set adds no block.
		ID3Frames id3Frames = sendAllPackets ? id3FramesHeaderAudio : id3FramesHeader;
		if (!id3Frames.isEmpty())
		{
			byte[] frameBytes = id3Frames.serialize(true, true, 0);
			chunk.addBlock(frameBytes, 0, frameBytes.length);
		}
		if (mediaReader != null)
			mediaReader.fillChunk(indexItem, chunk, sendAllPackets);
		id3Frames = sendAllPackets ? id3FramesFooterAudio : id3FramesFooter;
		if (!id3Frames.isEmpty())
		{
			byte[] frameBytes = id3Frames.serialize(true, true, 0);
			chunk.addBlock(frameBytes, 0, frameBytes.length);
		}
		
		// Encryption runs after the header, reader output and footer have all been added to the
		// chunk.
		if (encInfo != null)
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
			
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, sendAllPackets);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String requestPath) {
		super.init(appContext, httpSession, streamName, streamExt, requestPath);
		
		MediaStreamMap mediaStreams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		// A disconnected stream gives open() access to the app instance and VHost media readers
		// without a live source.
		stream.init(mediaStreams, 0, new WMSProperties());
		stream.setName(requestPath, null, streamExt, null, 0.0, -1.0, 1);

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		// Each lookup uses the previous value as its default. So an application-instance property
		// overrides the context property, and the field stays null if neither is set.
		cupertinoEncryptionBaseURL = appContextProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
		cupertinoEncryptionBaseURL = appInstanceProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);

		cupertinoEncryptionLiveRepeaterSharedSecret = appContextProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		cupertinoEncryptionLiveRepeaterSharedSecret = appInstanceProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		
		String streamInfo = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + requestPath;

		// With a base URL, the key is taken from the VHost HTTP streamer context and its URL is
		// built here. Without one, the encryption info comes from
		// LiveStreamPacketizerCupertinoUtils.
		if (this.cupertinoEncryptionBaseURL != null) {
			
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, requestPath);
			
			// If no key is returned, this branch sets no encryption info.
			if (encKeyBytes != null) {
				
				// fire the mod event
				if(httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKeyBytes);
				
				String baseURL = this.cupertinoEncryptionBaseURL;
				// Makes sure there is exactly one slash before the path. For example, "keys"
				// becomes "keys/app/inst/<encoded stream>/key.m3u8key".
				if (!baseURL.endsWith("/")) {
					baseURL = baseURL + "/";
				}
				baseURL = baseURL + appInstance.getApplication().getName() + "/"+ appInstance.getName() + "/" + HTTPStreamerUtils.urlEncode(streamName) + "/key.m3u8key";
	
				// The key is kept both as a hex string and as raw bytes, along with the key URL.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, baseURL);
				encInfo.setInternal(true);
			}

		} else {
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, requestPath);
		}

		if (encInfo != null) {
	        if (encInfo.getEncKey() != null)
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("HTTPStreamerCupertinoIndexFile.init["+streamInfo+"]: Encrypt Cupertino stream: key: *"+encInfo.getEncKey().substring(28));
	        if (encInfo.getEncUrl() != null)
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("HTTPStreamerCupertinoIndexFile.init["+streamInfo+"]: Encrypt Cupertino stream: url: "+encInfo.getEncUrl());
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}
	
	@Override
	public void close()
	{
		// The base class is closed first. An error while closing the reader is logged, not thrown,
		// and the reader field is cleared only when that close succeeds.
		super.close();
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.close: "+e.toString());
		}
	}

	public void open()
	{
		super.open();
		// If a reader is left from an earlier open, it is released through close() before a new
		// one is chosen.
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			// The reader is looked up by extension plus "cupertino". For example, "mp4" becomes
			// "mp4cupertino".
			String readerExt = streamExt + "cupertino";
			IMediaReader inFile = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);
			if (inFile != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String mediaRoot = appInstance.getStreamStoragePath();
				inFile.init(appInstance, stream, readerExt, mediaRoot, streamName);
				inFile.open(mediaRoot, streamName);
				// A reader that is not a Cupertino reader is closed again, and mediaReader stays
				// null.
				if (inFile instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)inFile;
				else
				{
					inFile.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.open: MediaReader is not an Cupertino MediaReader: "+streamExt+":"+streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.open: "+e.toString());
		}
	}
	

	/**
	 * Returns the bits per second that the chosen ID3 header and footer add to each chunk. For
	 * example, a 200-byte header, an empty footer and a 10000 ms target give 200·8·1000/10000 =
	 * 160. A target of 0 or less gives 0.
	 */
	public int getID3Bitrate(boolean sendAllPackets)
	{
		int bitrate = 0;
		ID3Frames id3Header = sendAllPackets ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3Footer = sendAllPackets ? id3FramesFooterAudio : id3FramesFooter;
		if (chunkDurationTarget > 0)
			bitrate += (id3Header.getSize() * 8L * 1000L / chunkDurationTarget) + (id3Footer.getSize() * 8L * 1000L / chunkDurationTarget);
		return bitrate;
	}
	
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	public ID3Frames getID3FramesHeader() {
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter() {
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return id3FramesFooterAudio;
	}
}
