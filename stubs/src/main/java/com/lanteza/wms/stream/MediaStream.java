// Stand-in for the server's stream: keeps its flags and names; packets reach getPackets() on flush().
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStream implements IMediaStream, IMediaStreamTimecodeControl
{
	private MediaStreamMap streams;
	private int src;
	private String streamType;
	private String name;
	private String ext;
	private String queryStr;
	private boolean mergeOnMetadata = true;
	private boolean open;
	private boolean play;
	private boolean record;
	private boolean append;
	private int dataType = 18;
	private int type;
	private long timecode;
	private int size;
	private ByteArrayOutputStream packet;
	private final List<AMFPacket> pending = new ArrayList<AMFPacket>();
	private final List<AMFPacket> packets = new ArrayList<AMFPacket>();

	public MediaStream()
	{
	}

	MediaStream(String streamType)
	{
		this.streamType = streamType;
	}

	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
	}

	public MediaStreamMap getStreams() { return streams; }

	public int getSrc() { return src; }

	public String getStreamType() { return streamType; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void setName(String name, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		this.name = name;
		this.ext = ext;
		this.queryStr = queryStr;
	}

	public void setExt(String ext) { this.ext = ext; }

	public void setQueryStr(String queryStr) { this.queryStr = queryStr; }

	public void setMergeOnMetadata(boolean mergeOnMetadata) { this.mergeOnMetadata = mergeOnMetadata; }

	public void setOpen(boolean open) { this.open = open; }

	public void setPlay(boolean play) { this.play = play; }

	public boolean isRecord() { return record; }

	public void setRecord(boolean record) { this.record = record; }

	public boolean isAppend() { return append; }

	public void setAppend(boolean append) { this.append = append; }

	/**
	 * The server starts and stops sending the stream to its players here; the stand-in has none.
	 */
	public void startPublishing() { }

	public void stopPublishing() { }

	/**
	 * The server sends the publish state to its players here; the stand-in has none.
	 */
	public void publish() { }

	public void close() { open = false; }

	/**
	 * The server tells the stream's action listeners here; the stand-in has none.
	 */
	public void notifyActionPublish(String name, boolean record, boolean append) { }

	public void notifyActionUnPublish(String name, boolean record, boolean append) { }

	public void setVideoTC(long timecode, boolean absolute) { this.timecode = timecode; }

	public void setVideoSize(int size) { this.size = size; }

	public void startVideoPacket() { startPacket(9); }

	public void addVideoData(byte[] data, int offset, int length) { addData(data, offset, length); }

	public void setAudioTC(long timecode, boolean absolute) { this.timecode = timecode; }

	public void setAudioSize(int size) { this.size = size; }

	public void startAudioPacket() { startPacket(8); }

	public void addAudioData(byte[] data, int offset, int length) { addData(data, offset, length); }

	public void setDataType(int type) { dataType = type; }

	public void setDataTC(long timecode, boolean absolute) { this.timecode = timecode; }

	public void setDataSize(int size) { this.size = size; }

	public void startDataPacket() { startPacket(dataType); }

	public void addDataData(byte[] data, int offset, int length) { addData(data, offset, length); }

	private void startPacket(int packetType)
	{
		type = packetType;
		packet = new ByteArrayOutputStream(size);
	}

	private void addData(byte[] data, int offset, int length)
	{
		packet.write(data, offset, length);
		if (packet.size() >= size)
			pending.add(new AMFPacket(type, timecode, packet.toByteArray()));
	}

	public void flush()
	{
		packets.addAll(pending);
		pending.clear();
	}

	public List<AMFPacket> getPackets() { return packets; }

	public void resetTimecodes() { timecode = 0; }
}
