/*
 * Uses one open file for its whole life: open sets the start of the tags, indexFile scans every
 * tag once, and fillChunk reads back one item's byte range. indexFile must run before fillChunk.
 * It fills codecConfigs, and the items it makes are the only ones fillChunk can take. fillChunk
 * sends every packet through one shared TS packetizer, which keeps its state between calls.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an FLV file for HLS: indexes it into chunks cut at key frames, and fills a chunk with its
 * range of the file as MPEG-TS, the file's codec config first. Registered with the media readers
 * as flvcupertino.
 */
public class MediaReaderFLVCupertino implements IMediaReader, IMediaReaderCupertino
{
	/**
	 * indexFile and fillChunk both seek this file, so the two share its position and must not
	 * overlap on one reader.
	 */
	private RandomAccessFile file = null;
	private long dataOffset = 0;
	/**
	 * The config tags of the whole file, gathered by indexFile. They go ahead of every chunk's own
	 * tags.
	 */
	private List<AMFPacket> codecConfigs = new ArrayList<AMFPacket>();
	private DvrPlayerAdapterCupertino holderFactory = new DvrPlayerAdapterCupertino();
	/**
	 * One packetizer for all chunks, so its continuity counters and its SPS and PPS carry over
	 * from one fillChunk call to the next.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	/**
	 * A chunk of the file: its tags from startOffset up to endOffset.
	 */
	static class IndexItem implements IHTTPStreamerCupertinoIndexItem
	{
		long startOffset = 0;
		long endOffset = 0;
		long startTimecode = 0;
		long duration = 0;

		IndexItem(long startOffset, long startTimecode)
		{
			this.startOffset = startOffset;
			this.startTimecode = startTimecode;
		}

		public long getStartTimecode()
		{
			return startTimecode;
		}

		public long getDuration()
		{
			return duration;
		}
	}

	/**
	 * The reader takes its file in open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderContentType, String basePath, String streamName)
	{
	}

	public void open(String basePath, String streamName) throws IOException
	{
		file = new RandomAccessFile(new File(basePath, streamName), "r");
		// the FLV header holds its own length, and the first tag size follows it
		file.seek(5);
		// With the usual 9-byte header, 9 + 4 puts the first tag at byte 13.
		dataOffset = file.readInt() + 4;
	}

	public void indexFile(HTTPStreamerCupertinoIndexBase index)
	{
		try
		{
			codecConfigs.clear();
			file.seek(dataOffset);
			IndexItem item = null;
			long offset = dataOffset;
			// After each tag and its trailing size are read, offset moves to the start of the next
			// tag.
			for (AMFPacket packet; (packet = FLVUtils.readTag(file)) != null; offset = file.getFilePointer())
			{
				long timecode = packet.getAbsTimecode();
				// Config tags never open or cut a chunk. A new chunk starts at the first other
				// tag, then at each key frame 10000 ms or more past the current start. With key
				// frames at 0, 4000, 8000 and 12000 ms, the first chunk runs from 0 to 12000.
				if (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet))
					codecConfigs.add(packet);
				else if (item == null || FLVUtils.isVideoKeyFrame(packet) && timecode - item.startTimecode >= index.chunkDurationTarget)
				{
					// The chunk being closed lasts up to the new chunk's start.
					if (item != null)
						item.duration = timecode - item.startTimecode;
					index.indexItems.add(item = new IndexItem(offset, timecode));
				}
				if (item != null)
				{
					// endOffset follows the last tag read, so one chunk's end equals the next
					// chunk's startOffset. The last chunk's duration is its last tag's timecode
					// minus its start.
					item.endOffset = file.getFilePointer();
					item.duration = Math.max(item.duration, timecode - item.startTimecode);
				}
			}
		}
		catch (IOException e)
		{
			// Items added before the error stay in the index.
			WMSLoggerFactory.getLogger(MediaReaderFLVCupertino.class).error("MediaReaderFLVCupertino.indexFile: " + e);
		}
	}

	/**
	 * Video frames each as their own TS block, then the chunk's audio as one block.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean sendAllPackets)
	{
		// Only items made by this reader's indexFile carry file offsets.
		IndexItem item = (IndexItem)indexItem;
		chunk.setStartTimecode(item.startTimecode);
		chunk.setDuration(item.duration);
		// Each chunk opens with its own PAT and PMT, for program 1 with counter 0.
		byte[] header = tsPacketizer.getTSHeader(1, 0);
		chunk.addBlock(header, 0, header.length);
		CupertinoPacketHolder audio = new CupertinoPacketHolder();
		try
		{
			// The file's configs come first, so a chunk carries them even when it starts mid-file.
			List<AMFPacket> packets = new ArrayList<AMFPacket>(codecConfigs);
			file.seek(item.startOffset);
			while (file.getFilePointer() < item.endOffset)
				packets.add(FLVUtils.readTag(file));
			for (AMFPacket packet : packets)
			{
				CupertinoPacketHolder holder = holderFactory.packetToHolder(packet);
				byte[] ts = null;
				// Audio holders, config ones included, are gathered here and written after the
				// loop as one block.
				if (holder.getType() == 8)
					audio.addHolder(holder);
				else if (holder.getType() == 9 && holder.isCodecConfig())
					tsPacketizer.videoCodecConfigIngest(packet);
				else if (holder.getType() == 9 && (ts = tsPacketizer.videoPacketToTS(holder)) != null)
				{
					// Frames that videoPacketToTS turns into null are neither written nor counted.
					chunk.addBlock(ts, 0, ts.length);
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
				}
			}
			byte[] ts = tsPacketizer.audioPacketsToTS(audio.getHolders());
			if (ts != null)
				chunk.addBlock(ts, 0, ts.length);
			// Counts every audio holder, codec config ones included.
			chunk.setAudioCount(audio.getPacketCount());
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFLVCupertino.class).error("MediaReaderFLVCupertino.fillChunk: " + e);
		}
	}

	public void close()
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFLVCupertino.class).error("MediaReaderFLVCupertino.close: " + e);
		}
		// Set even when closing fails, so a second close does nothing.
		file = null;
	}
}
