// Stand-in for the server's stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;

import java.util.List;

public interface IMediaStream
{
	void init(MediaStreamMap streams, int src, WMSProperties properties);

	MediaStreamMap getStreams();

	int getSrc();

	String getStreamType();

	String getName();

	void setName(String name);

	void setName(String name, String oldName, String ext, String queryStr, double start, double len, int reset);

	void setExt(String ext);

	void setQueryStr(String queryStr);

	void setMergeOnMetadata(boolean mergeOnMetadata);

	void setOpen(boolean open);

	void setPlay(boolean play);

	boolean isRecord();

	void setRecord(boolean record);

	boolean isAppend();

	void setAppend(boolean append);

	void startPublishing();

	void stopPublishing();

	void publish();

	void close();

	void notifyActionPublish(String name, boolean record, boolean append);

	void notifyActionUnPublish(String name, boolean record, boolean append);

	void setVideoTC(long timecode, boolean absolute);

	void setVideoSize(int size);

	void startVideoPacket();

	void addVideoData(byte[] data, int offset, int length);

	void setAudioTC(long timecode, boolean absolute);

	void setAudioSize(int size);

	void startAudioPacket();

	void addAudioData(byte[] data, int offset, int length);

	void setDataType(int type);

	void setDataTC(long timecode, boolean absolute);

	void setDataSize(int size);

	void startDataPacket();

	void addDataData(byte[] data, int offset, int length);

	void flush();

	List<AMFPacket> getPackets();
}
