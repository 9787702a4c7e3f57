// Example: plays the media server's part once with one FLV file (see README.md).
package com.lanteza.wms.example;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.dvr.DvrManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.VHost;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		VHost vhost = new VHost(args[0]);
		String name = args[1];
		File out = new File(args[2]);
		out.mkdirs();

		// 1. publish the file's packets live, and record them into the DVR store "dvr"
		Publisher publisher = Publisher.createInstance(vhost, "live");
		IApplicationInstance appInstance = publisher.getAppInstance();
		publisher.publish(name);
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(appInstance.getStreamStoragePath(), name))))
		{
			in.skipBytes(5);
			in.skipBytes(in.readInt() - 9 + 4);
			for (AMFPacket packet; (packet = FLVUtils.readTag(in)) != null; )
			{
				if (packet.getType() == 9)
					publisher.addVideoData(packet.getData(), packet.getAbsTimecode());
				else if (packet.getType() == 8)
					publisher.addAudioData(packet.getData(), packet.getAbsTimecode());
				else
					publisher.addDataData(packet.getData(), packet.getAbsTimecode());
			}
		}
		publisher.flush();
		IMediaStream stream = publisher.getStream();
		System.out.println("published: " + stream.getPackets().size() + " packets, max timecode " + publisher.getMaxTimecode());
		DvrStore dvrStore = appInstance.getStreams().getDvrStore("dvr", true);
		dvrStore.getStreamStore(name, true).record(stream.getPackets());
		publisher.unpublish();
		publisher.close();

		// 2. HLS from the DVR store; the server puts the session's query in place of {query}
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		write(out, "dvr.m3u8", adapter.getAbsolutePlaylist("session", appInstance, "dvr", name, 0).replace("?{query}", "").getBytes("UTF-8"));
		write(out, "dvr_delta.m3u8", adapter.getDeltaPlaylist("session", appInstance, "dvr", name, -4).replace("?{query}", "").getBytes("UTF-8"));
		DvrManifest manifest = dvrStore.getStreamStore(name, false).getManifest();
		List<DvrManifestEntry> audioEntries = manifest.getDvrEntriesAtTime(8, 0);
		for (DvrManifestEntry video : manifest.getDvrEntriesAtTime(9, 0))
		{
			DvrManifestEntry audio = audioEntries.get(video.getIndex());
			write(out, "dvr_" + video.getIndex() + ".ts", ((LiveStreamPacketizerCupertinoChunk)adapter.convertDvrChunks(video, video.getChunk(), audio, audio.getChunk())).getBytes());
		}

		// 3. HLS from the file, encrypted when a base URL is given
		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer(appInstance);
		if (args.length > 3)
			appContext.getProperties().put("cupertinoEncryptionBaseURL", args[3]);
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.init(appContext, new HTTPStreamerSessionCupertino(), name, name.substring(name.lastIndexOf('.') + 1), name);
		index.open();
		index.indexFile(null);
		if (index.getEncInfo() != null)
			System.out.println("key URI: " + index.getEncInfo().getEncUrl());
		int chunkIndex = 0;
		for (IHTTPStreamerCupertinoIndexItem item : index.getIndexItems())
		{
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			index.fillChunk(item, chunk, false);
			write(out, "media_" + chunkIndex++ + ".ts", chunk.getBytes());
		}
		index.close();

		// 4. the sample table of a PlayReady-protected H.264 track
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.addDataType("encv");
		stbl.setFrameWidth(1280);
		stbl.setFrameHeight(720);
		QTAtomsinf sinf = new QTAtomsinf("sinf", 0, 0, 8);
		sinf.setPlayReadyTrackInfo(new PlayReadyTrackInfo("avc1"));
		stbl.setSinfAtom(sinf);
		System.out.println(stbl + " playReady:" + stbl.isPlayReadyProtected() + " video:" + stbl.isValidVideoFormat());
	}

	private static void write(File folder, String name, byte[] bytes) throws Exception
	{
		Files.write(new File(folder, name).toPath(), bytes);
		System.out.println("wrote " + name);
	}
}
