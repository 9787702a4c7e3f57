package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DvrPlayerAdapterCupertinoTest
{
	/**
	 * AVC and AAC config, then for 5 s a video frame each 100 ms (a key frame each second), audio 50 ms later.
	 */
	public static List<AMFPacket> packets()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(new AMFPacket(9, 0, new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42, 1, 0, 1, 0x68}));
		packets.add(new AMFPacket(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		for (int i = 0; i < 50; i++)
		{
			packets.add(new AMFPacket(9, i * 100, new byte[] {(byte)(i % 10 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)i}));
			packets.add(new AMFPacket(8, i * 100 + 50, new byte[] {(byte)0xAF, 1, 0x21, (byte)i}));
		}
		return packets;
	}

	/**
	 * How many TS packets of the PID start a PES; -1 when the bytes are not whole TS packets.
	 */
	public static int countPES(byte[] ts, int pid)
	{
		int count = 0;
		for (int i = 0; i < ts.length; i += 188)
		{
			if (ts[i] != 0x47 || ts.length % 188 != 0)
				return -1;
			if (ts[i + 1] == (byte)(0x40 | pid >> 8) && ts[i + 2] == (byte)pid)
				count++;
		}
		return count;
	}

	private DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
	private ApplicationInstance appInstance = new ApplicationInstance(new VHost("."), null, "_definst_");
	private DvrStore store = appInstance.getStreams().getDvrStore("dvr", true);

	@Before
	public void record() throws Exception
	{
		store.getStreamStore("s", true).record(packets());
	}

	@Test
	public void playlists()
	{
		String entries = "#EXTINF:2.0,\ndvr_0.ts?{query}\n#EXTINF:2.0,\ndvr_1.ts?{query}\n#EXTINF:0.95,\ndvr_2.ts?{query}\n";
		String header = "#EXTM3U\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n";
		assertEquals(header + entries, adapter.getAbsolutePlaylist(store, "s", 0));
		assertEquals(header + entries.substring(30), adapter.getAbsolutePlaylist("id", appInstance, "dvr", "s", 2500));
		assertEquals(header + entries.substring(30), adapter.getDeltaPlaylist(store, "s", -2));
		assertEquals(header + entries, adapter.getDeltaPlaylist("id", appInstance, "dvr", "s", -10));
		assertNull(adapter.getAbsolutePlaylist(null, "s", 0));
		assertNull(adapter.getAbsolutePlaylist(store, null, 0));
		assertNull(adapter.getDeltaPlaylist(store, "unknown", 0));
		assertNull(adapter.getDeltaPlaylist("id", appInstance, "none", "s", 0));
		assertNull(adapter.getDeltaPlaylist("id", appInstance, "dvr", "unknown", 0));
	}

	@Test
	public void convertDvrChunks()
	{
		DvrManifestEntry video = store.getStreamStore("s", false).getManifest().getDvrEntriesAtTime(9, 2000).get(0);
		DvrManifestEntry audio = store.getStreamStore("s", false).getManifest().getDvrEntriesAtTime(8, 2000).get(0);
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)adapter.convertDvrChunks(video, video.getChunk(), audio, audio.getChunk());
		byte[] ts = chunk.getBytes();
		assertEquals(1, countPES(ts, 0));
		assertEquals(1, countPES(ts, 0x1000));
		assertEquals(20, countPES(ts, 0x100));
		assertEquals(1, countPES(ts, 0x101));
		assertEquals(20, chunk.getVideoCount());
		assertEquals(2, chunk.getVideoKeyCount());
		assertEquals(21, chunk.getAudioCount());
		assertEquals(2000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		String text = new String(ts, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("\0\0\0\1\u0067\u0042\0\0\0\1\u0068\0\0\0\1\u0065\u0014"));
		assertTrue(text.contains("\u00FF\u00F1\u0050\u0080\u0001\u003F\u00FC\u0021\u0014"));
		assertNull(adapter.convertDvrChunks(video, video.getChunk(), audio, null));
	}
}
