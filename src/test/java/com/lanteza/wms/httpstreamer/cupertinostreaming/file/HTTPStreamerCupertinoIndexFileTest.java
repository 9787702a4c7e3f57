/*
 * Checks that the index of an FLV file is cut into HLS chunks at key frames, that a chunk can be
 * wrapped in ID3 tags, and that chunks are AES-encrypted with either a server key or a key file.
 * Before each test, writeFile puts the packets of DvrPlayerAdapterCupertinoTest into "content/my
 * file.flv" under a temporary home and builds the virtual host, application instance and Cupertino
 * context over it. Each test then calls open, which initialises, opens and indexes the file with a
 * 2000 ms chunk target, and fill, which packs one index item into a new chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertinoTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerCupertinoIndexFileTest
{
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so every test starts from
	 * an empty home.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance appInstance;
	private HTTPStreamerApplicationContextCupertinoStreamer appContext;

	@Before
	public void writeFile() throws Exception
	{
		// The application folder is made first; PublisherTest shows that an application whose
		// folder under applications is missing gives no instance.
		new File(home.getRoot(), "applications/live").mkdirs();
		DvrChunk tags = new DvrChunk();
		for (AMFPacket packet : DvrPlayerAdapterCupertinoTest.packets())
			tags.addPacket(packet);
		// The header bytes come first, then the tags that DvrChunk wrote for all 102 packets: two
		// codec configs, 50 video frames and 50 audio frames.
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		flv.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		flv.write(tags.getTags());
		home.newFolder("content");
		// The name holds a space, which the key URL in encryptsWithServerKeyOrKeyFile expects as
		// %20.
		Files.write(new File(home.getRoot(), "content/my file.flv").toPath(), flv.toByteArray());
		vhost = new VHost(home.getRoot().getPath());
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appContext = new HTTPStreamerApplicationContextCupertinoStreamer(appInstance);
	}

	private HTTPStreamerCupertinoIndexFile open(String ext)
	{
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.init(appContext, new HTTPStreamerSessionCupertino(), "my file." + ext, ext, "my file." + ext);
		// The expected item bounds depend on this target being set before indexFile: with a key
		// frame each 1000 ms, a 2000 ms target gives items starting at 0, 2000 and 4000 ms.
		index.chunkDurationTarget = 2000;
		index.open();
		index.indexFile(null);
		return index;
	}

	private LiveStreamPacketizerCupertinoChunk fill(HTTPStreamerCupertinoIndexFile index, int item, boolean sendAllPackets)
	{
		// The chunk number is item + 5, so item 1 gives chunk 6, which is the sequence that
		// decrypt receives for its IV in the encryption test.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(item + 5);
		index.fillChunk(index.getIndexItems().get(item), chunk, sendAllPackets);
		return chunk;
	}

	@Test
	public void indexCutsAtKeyFrames()
	{
		HTTPStreamerCupertinoIndexFile index = open("flv");
		// 5 s of media with a 2000 ms target give three items; the last one runs from 4000 ms to
		// the audio frame at 4950 ms, so its duration is 950.
		assertEquals(3, index.getIndexItems().size());
		long[] starts = {0, 2000, 4000};
		long[] durations = {2000, 2000, 950};
		int frames = 0;
		for (int i = 0; i < 3; i++)
		{
			assertEquals(starts[i], index.getIndexItems().get(i).getStartTimecode());
			assertEquals(durations[i], index.getIndexItems().get(i).getDuration());
			frames += fill(index, i, false).getVideoCount();
		}
		// The video counts of the three chunks add up to all 50 frames, so each frame lands in
		// exactly one chunk.
		assertEquals(50, frames);
		// After close the media reader is gone, and the same object can then be opened and indexed
		// again to rebuild the same three items.
		index.close();
		assertNull(index.getMediaReader());
		index.open();
		index.indexFile(null);
		assertEquals(3, index.getIndexItems().size());

		// No "my file.mp4" exists, so the index is expected to end up with no reader and no items
		// rather than throw.
		HTTPStreamerCupertinoIndexFile mp4 = open("mp4");
		assertNull(mp4.getMediaReader());
		assertTrue(mp4.getIndexItems().isEmpty());
	}

	@Test
	public void fillChunkWrapsTSInID3()
	{
		HTTPStreamerCupertinoIndexFile index = open("flv");
		index.getID3FramesHeaderAudio().addTextFrame("TIT2", "title");
		index.getID3FramesFooterAudio().addTextFrame("TIT2", "end");
		// Item 1 covers frames 20 to 39, hence 20 video PES in the plain chunk; with
		// sendAllPackets true, the same TS is framed by an ID3 header tag and by a footer whose
		// "3DI" marker sits 10 bytes before the end.
		byte[] plain = fill(index, 1, false).getBytes();
		byte[] tagged = fill(index, 1, true).getBytes();
		assertEquals(20, DvrPlayerAdapterCupertinoTest.countPES(plain, 0x100));
		assertEquals("ID3", new String(tagged, 0, 3));
		assertEquals("3DI", new String(tagged, tagged.length - 10, 3));
		// The header tag adds 36 bytes and the footer 34; the 2-byte gap is the length difference
		// between "title" and "end".
		assertEquals(plain.length + 36 + 34, tagged.length);
		// (36 + 34) bytes times 8 bits over the 2000 ms item gives 70 × 8000 / 2000 = 280 bits per
		// second; when the tags are not sent, the rate is 0.
		assertEquals((36 + 34) * 8000 / 2000, index.getID3Bitrate(true));
		assertEquals(0, index.getID3Bitrate(false));
	}

	private static byte[] decrypt(byte[] key, long sequence, byte[] bytes) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is 16 bytes with the chunk sequence as a big-endian long in the last 8 bytes,
		// which is the HLS rule when a key gives no IV of its own.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, sequence).array()));
		return cipher.doFinal(bytes);
	}

	@Test
	public void encryptsWithServerKeyOrKeyFile() throws Exception
	{
		// Both the context and the application instance carry a base URL, and the expected key URL
		// uses the instance's. The URL is followed by the application, the instance, the
		// URL-encoded file name and key.m3u8key.
		appContext.getProperties().put("cupertinoEncryptionBaseURL", "http://context");
		appInstance.getProperties().put("cupertinoEncryptionBaseURL", "http://keys/");
		HTTPStreamerCupertinoIndexFile index = open("flv");
		assertEquals("http://keys/live/_definst_/my%20file.flv/key.m3u8key", index.getEncInfo().getEncUrl());
		byte[] encrypted = fill(index, 1, false).getBytes();

		appContext.getProperties().clear();
		appInstance.getProperties().clear();
		// With both properties cleared, the index has no encryption info. Its chunk 6 is therefore
		// the plain text that the first encrypted chunk must decrypt to, using the key that the
		// host's HTTP streamer context gives for this instance and file name.
		HTTPStreamerCupertinoIndexFile plainIndex = open("flv");
		assertNull(plainIndex.getEncInfo());
		byte[] plain = fill(plainIndex, 1, false).getBytes();
		assertArrayEquals(plain, decrypt(vhost.getHTTPStreamerContext().getEncKey(appInstance, "my file.flv"), 6, encrypted));

		// A key file beside the media, named after it with .key added, supplies the key in hex and
		// the key URL; it alone turns encryption back on here, as no base URL is set any more.
		Files.write(new File(home.getRoot(), "content/my file.flv.key").toPath(), "key=000102030405060708090a0b0c0d0e0f\nurl=http://k/key\n".getBytes());
		HTTPStreamerCupertinoIndexFile keyFileIndex = open("flv");
		assertEquals("http://k/key", keyFileIndex.getEncInfo().getEncUrl());
		byte[] key = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
		assertArrayEquals(plain, decrypt(key, 6, fill(keyFileIndex, 1, false).getBytes()));
	}
}
