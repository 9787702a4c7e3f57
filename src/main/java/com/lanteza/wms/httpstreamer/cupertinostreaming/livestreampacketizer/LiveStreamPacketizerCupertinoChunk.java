/*
 * Collects one chunk's MPEG-TS output in an in-memory buffer, together with its timing, counters
 * and playlist and encryption settings. A filler such as MediaReaderFLVCupertino.fillChunk sets
 * the start and duration, appends blocks and raises the counts. encryptChunk then reads all the
 * bytes and puts the ciphertext back through setBytes. toString sums up the fields and the
 * buffered size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;

/**
 * One HLS chunk: its MPEG-TS bytes, its place in the stream and what it holds. The chunk index is
 * its media sequence number.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * encryptChunk also builds the AES IV from this number.
	 */
	private int chunkIndex = 0;
	private long startTimecode = 0;
	/**
	 * In milliseconds, as copied from the index item.
	 */
	private long duration = 0;
	private boolean cacheable = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Kept apart from the buffer and changed only by incDataSize, so it can differ from the size
	 * that toString shows.
	 */
	private long dataSize = 0;
	/**
	 * The buffer grows as blocks arrive. getBytes hands out a copy, so changing that array leaves
	 * the chunk as it was.
	 */
	private ByteArrayOutputStream blocks = new ByteArrayOutputStream();

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] block, int offset, int len)
	{
		blocks.write(block, offset, len);
	}

	public byte[] getBytes()
	{
		return blocks.toByteArray();
	}

	/**
	 * Replaces the chunk's bytes, as encryption does.
	 */
	public void setBytes(byte[] bytes)
	{
		// The reset makes the new bytes replace the old ones instead of being appended after them.
		blocks.reset();
		blocks.write(bytes, 0, bytes.length);
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * Overwrites any count built up by incAudioCount.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void incDataSize(long size)
	{
		dataSize += size;
	}

	@Override
	public String toString()
	{
		return "chunk {index:" + chunkIndex + ", start:" + startTimecode + ", duration:" + duration + ", mode:" + streamMode + ", cacheable:" + cacheable + ", encUrl:" + encUrl + ", video:" + videoCount + ", keys:" + videoKeyCount + ", audio:" + audioCount + ", dataSize:" + dataSize + ", size:" + blocks.size() + "}";
	}
}
