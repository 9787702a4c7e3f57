// Stand-in for the server's DVR chunk parser: reads a chunk's FLV tags back to packets.
package com.lanteza.wms.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunk.getTags()));
		try
		{
			for (AMFPacket packet; (packet = FLVUtils.readTag(in)) != null; )
				packets.add(packet);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return packets;
	}
}
