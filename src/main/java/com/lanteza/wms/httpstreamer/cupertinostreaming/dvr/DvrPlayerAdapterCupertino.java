/*
 * Turns DVR recordings into HLS playlists and MPEG-TS chunks. The playlist methods find the stream
 * store and write a fixed header. They then add one duration line and one segment URI for each
 * manifest entry. The delta variants shift the store's current time by a number of seconds, clamp
 * it at 0, and hand the result to the absolute playlist. convertDvrChunks builds one chunk in a
 * set order: a TS header block, then each video packet converted one at a time, then all audio
 * packets grouped and converted together. Every conversion made by one adapter uses the same
 * tsPacketizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {

	private static final String CLASSNAME = DvrPlayerAdapterCupertino.class.getSimpleName();
	
	/**
	 * One packetizer per adapter, reused by every convertDvrChunks call. Video codec config that
	 * it ingests is held here rather than written to a chunk.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public DvrPlayerAdapterCupertino() {
		
	}

	@Override
	public String getAbsolutePlaylist(IDvrStore store, String streamName, long t) {
		// A missing store or stream name gives null, not an empty playlist. An unknown stream,
		// where getStreamStore returns null, also gives null.
		if (store == null	|| streamName == null)
			return null;

		IDvrStreamStore streamStore = store.getStreamStore(streamName, false);
		if (streamStore == null)
			return null;

		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.class);
		logger.info(String.format("%s.getAbsolutePlaylist() dvr=%s streamName=%s t=%d", CLASSNAME, store, streamName, t));


		// The header never changes: target duration 2 and media sequence 1, whatever entries
		// follow.
		StringBuffer sb = new StringBuffer();
		sb.append("#EXTM3U\n");
		sb.append("#EXT-X-ALLOW-CACHE:NO\n");
		sb.append("#EXT-X-TARGETDURATION:2\n");
		sb.append("#EXT-X-MEDIA-SEQUENCE:1\n");

		// get manifest entries
		List<DvrManifestEntry> entries = streamStore.getManifest().getDvrEntriesAtTime(9, t);

		// Adds one EXTINF/URI pair per entry. An empty entry list gives a playlist that has only
		// the header.
		sb.append(getVideoManifest(entries));

		logger.info("\nGen  manifest:\n"+sb);

		return sb.toString();
	}

	@Override
	public String getAbsolutePlaylist(String sessionId, IApplicationInstance appInstance, String dvrName, String streamName, long t) {
		if (sessionId == null	|| appInstance == null || dvrName == null || streamName == null)
			return null;

		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.class);
		logger.info(String.format("%s.getAbsolutePlaylist() appInst=%s dvr=%s streamName=%s t=%d", CLASSNAME, appInstance.getName(), dvrName, streamName, t));

		// If the DVR name is unknown, the store may be null. The other overload returns null for a
		// null store.
		IDvrStore dvrstore = appInstance.getStreams().getDvrStore(dvrName, false);
		return getAbsolutePlaylist(dvrstore, streamName, t);
	}

	@Override
	public String getDeltaPlaylist(IDvrStore store, String streamName, long t) {
		if (store == null	|| streamName == null)
			return null;

		IDvrStreamStore streamStore = store.getStreamStore(streamName, false);
		if (streamStore == null)
			return null;

		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.class);
		logger.info(String.format("%s.getDeltaPlaylist() dvr=%s streamName=%s t=%d", CLASSNAME, store, streamName, t));
		
		// Here t is in seconds and the current time is in milliseconds. For example, a current
		// time of 60000 with t = -90 gives -30000, which is clamped to 0. The absolute overload
		// then reads its t as milliseconds.
		long time = streamStore.getTimeController().getCurrentTime() + (t * 1000L);
		if(time < 0)
			time = 0;
		
		return getAbsolutePlaylist(store, streamName, time);
	}
	
	@Override
	public String getDeltaPlaylist(String sessionId, IApplicationInstance appInstance, String dvrName, String streamName, long delta) {
		if (sessionId == null	|| appInstance == null || dvrName == null || streamName == null)
			return null;

		IDvrStore store = appInstance.getStreams().getDvrStore(dvrName, false);
		if (store == null)
			return null;
		IDvrStreamStore streamStore = store.getStreamStore(streamName, false);
		if (streamStore == null)
			return null;
		// The store is found here only to read the current time. The session overload called below
		// finds the store again.
		long dvrTime = streamStore.getTimeController().getCurrentTime();
		
		long t = dvrTime + (delta * 1000L);
		if(t < 0)
			t = 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.class);
		logger.info(String.format("%s.getDeltaPlaylist() dvrTime=%d delta=%d t=%d", CLASSNAME, dvrTime, delta, t));

		return getAbsolutePlaylist(sessionId, appInstance, dvrName, streamName, t);
	}

	/**
	 * Audio comes in as one parent holding many holders, converted in a single call. streamMode 2
	 * gives MP3, 3 gives AAC, and anything else gives TS. A video codec-config packet is fed to
	 * the packetizer and produces no output. Type 18 and unknown types leave packetHolder null.
	 */
	private void addToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder parent, int streamMode)
	{
		CupertinoTSHolder packetHolder = null;

		if(parent.getType() == 8)
		{
			byte[] outBytes = null;
			if (streamMode == 2) {
				outBytes = tsPacketizer.audioPacketsToMP3(parent.getHolders());
			} 
			else if (streamMode == 3) 
			{
				outBytes = tsPacketizer.audioPacketsToAAC(parent.getHolders());
			} 
			else 
			{
				outBytes = tsPacketizer.audioPacketsToTS(parent.getHolders());
			}

			if (outBytes != null) {
				packetHolder = new CupertinoTSHolder(8, parent.getCodec(), outBytes, 0, outBytes.length, parent.getTimecode(), parent.getTimecode90());
				// The data length is copied from the source holder, not taken from
				// outBytes.length. So the chunk's data size does not include packetizer overhead.
				packetHolder.setDataLen(parent.getDataLen());
			}
		}
		else if(parent.getType() == 9)
		{
			if (parent.isCodecConfig()) 
			{
				tsPacketizer.videoCodecConfigIngest(parent.getPacket());
			} 
			else 
			{
				byte[] outBytes = tsPacketizer.videoPacketToTS(parent);
				if (outBytes != null) 
				{
					packetHolder = new CupertinoTSHolder(9, parent.getCodec(), outBytes, 0, outBytes.length, parent.getTimecode(), parent.getTimecode90());
					packetHolder.setDataLen(parent.getDataLen());
					packetHolder.setKey(parent.isKey());
				}
			}
		}
		else if(parent.getType() == 18)
		{
			// data packets are dropped
		}
		
		// A null holder (config packet, dropped type or failed conversion) adds nothing to the
		// chunk.
		encryptAndAddTS(chunk, packetHolder);
	}
	
	private String getVideoManifest(List<DvrManifestEntry> entries) {
		StringBuffer sb = new StringBuffer();
		
		int size = entries.size();
		if (size > 0) {
			for (int j = 0; j < size; j++) {
				DvrManifestEntry entry = entries.get(j);
				// Duration is stop minus start in milliseconds. For example, start 4000 and stop
				// 6000 give 2000, which is converted to seconds for EXTINF.
				long chunkTime = entry.getStopTimecode() - entry.getStartTimecode();
				sb.append("#EXTINF:" + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkTime) + ",\n");
				// The segment name comes from the entry index. "{query}" is written as literal
				// text after the '?'.
				sb.append(String.format("dvr_%d.ts?%s", entry.getIndex(), "{query}")+"\n");
			}
		}

		return sb.toString();
	}

	@Override
	public Object convertDvrChunks(DvrManifestEntry videoManifestEntry, DvrChunk videoChunk, DvrManifestEntry audioManifestEntry, DvrChunk audioChunk) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPlayerAdapterCupertino.class);
		// All four inputs are required. If any one is missing, no chunk is built.
		if(videoManifestEntry == null || videoChunk == null || audioManifestEntry == null || audioChunk == null)
			return null;
		
		// The mode is fixed at 1. So the TS header is always produced, and audio always goes
		// through audioPacketsToTS.
		int streamMode = 1;
		
		long timecodeStart = videoManifestEntry.getStartTimecode();
		long timecodeStop = videoManifestEntry.getStopTimecode();
		// 90 kHz timestamp from milliseconds: 2000 ms × 90 = 180000.
		long timecode90Start = timecodeStart * 90L;
		
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStartTimecode(timecodeStart);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);

		chunk.setStreamMode(streamMode);
		// The chunk's start and duration come only from the video manifest entry.
		chunk.setDuration(timecodeStop - timecodeStart);

		chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		
		int pid = 7;
		int count = 10;

		byte[] blockHeaderBytes = getCupertinoHeader(streamMode, pid, count);
		if (blockHeaderBytes != null) {
			// Type 18 means addToChunkTS counts this block as neither audio nor video, but still
			// adds its bytes.
			CupertinoTSHolder headerTSHolder = new CupertinoTSHolder(18, -1,  blockHeaderBytes, 0, blockHeaderBytes.length, timecodeStart, timecode90Start);
			encryptAndAddTS(chunk, headerTSHolder);
		}
		
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

		
		// Read video packets
		List<AMFPacket> videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk);
		// Video packets are handled in stream order, so a codec-config packet is ingested before
		// the frames that follow it.
		for(AMFPacket packet : videoPackets)
		{
			CupertinoPacketHolder packetHolder = packetToHolder(packet);
			addToChunk(chunk, packetHolder, streamMode);
		}
		
		// read audio packets
		List<AMFPacket> audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk);
		// All audio packets are collected under one type-8 parent. They come out as a single block
		// placed after all video.
		CupertinoPacketHolder parent = new CupertinoPacketHolder();
		parent.setType(8);
		
		for(AMFPacket packet : audioPackets)
			parent.addHolder(packetToHolder(packet));
		addToChunk(chunk, parent, streamMode);
		
		// addToChunkTS counted the grouped audio block only once. This replaces that count with
		// the number of grouped packets.
		chunk.setAudioCount(parent.getPacketCount());
				
		logger.info(String.format("%s.convertDvrChunk() pendingChunk=%s", CLASSNAME, chunk));

		return chunk;
	}
	
	/**
	 * Wraps an AMF packet with its absolute timecode in ms and its 90 kHz equivalent. The codec id
	 * is read only for audio (8) and video (9) and stays 0 for other types. The key-frame flag is
	 * set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int type = packet.getType();
		int codecId = 0;
		
		if(type == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if(type == 9)
			codecId = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codecId, isCodecConfig, timecode, timecode * 90L);
		
		if(type == 9)
		{
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}
		
		return holder;
	}
	
	/**
	 * Only mode 1 gets a header. Other modes return null, and the caller then skips the header
	 * block.
	 */
	private byte[] getCupertinoHeader(int streamMode, int pid, int count) {
		byte[] blockBytes = null;
		if (streamMode == 1) {
			blockBytes = tsPacketizer.getTSHeader(pid, count);
		}
		return blockBytes;
	}
	
	/**
	 * Drops null holders and passes the rest to addToChunkTS.
	 */
	private void encryptAndAddTS(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder packetHolder) {
		if (packetHolder != null) {			
			addToChunkTS(chunk, packetHolder);
		}
	}
	
	private void addToChunkTS(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder packetHolder) {
		if (chunk != null) {
			byte[] block = packetHolder.getBlock();
			// Counts audio and video blocks, and key frames among the video. Other types, such as
			// the header, only add bytes and data size.
			switch (packetHolder.getType()) {
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (packetHolder.isKey())
					chunk.incVideoKeyCount();
				break;
			}
			chunk.addBlock(block, packetHolder.getOffset(), packetHolder.getLen());
			chunk.incDataSize(packetHolder.getDataLen());
		}
	}

}
