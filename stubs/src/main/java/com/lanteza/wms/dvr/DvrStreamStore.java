// Stand-in for the server's DVR recorder: chunk pairs (video 9, audio 8) cut at a key frame after 2 s.
package com.lanteza.wms.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStreamStore implements IDvrStreamStore
{
	private final DvrManifest manifest = new DvrManifest();
	private final DvrTimeController timeController = new DvrTimeController();
	private final Map<Integer, AMFPacket> codecConfigs = new HashMap<Integer, AMFPacket>();
	private DvrChunk videoChunk = null;
	private DvrChunk audioChunk = null;
	private long chunkStart = 0;

	public DvrManifest getManifest() { return manifest; }

	public DvrTimeController getTimeController() { return timeController; }

	/**
	 * Records the packets, then closes the open chunk at the last packet's timecode.
	 */
	public synchronized void record(List<AMFPacket> packets) throws IOException
	{
		for (AMFPacket packet : packets)
		{
			long timecode = packet.getAbsTimecode();
			if (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet))
				codecConfigs.put(packet.getType(), packet);
			else if (packet.getType() == 8 || packet.getType() == 9)
			{
				if (videoChunk != null && packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet) && timecode - chunkStart >= 2000)
					closeChunk(timecode);
				if (videoChunk == null)
				{
					videoChunk = new DvrChunk();
					audioChunk = new DvrChunk();
					chunkStart = timecode;
					for (AMFPacket config : codecConfigs.values())
						(config.getType() == 9 ? videoChunk : audioChunk).addPacket(new AMFPacket(config.getType(), timecode, config.getData()));
				}
				(packet.getType() == 9 ? videoChunk : audioChunk).addPacket(packet);
				timeController.currentTime = timecode;
			}
		}
		if (videoChunk != null)
			closeChunk(timeController.currentTime);
	}

	private void closeChunk(long stopTimecode)
	{
		int index = manifest.entries.size() / 2;
		manifest.entries.add(new DvrManifestEntry(9, index, chunkStart, stopTimecode, videoChunk));
		manifest.entries.add(new DvrManifestEntry(8, index, chunkStart, stopTimecode, audioChunk));
		videoChunk = null;
	}
}
