/*
 * Checks Publisher against a temporary home that holds the application live. It covers how
 * publishers are made and tied to an application instance, how publish names and modes set up the
 * stream, and how raw bytes are buffered as packets that reach the stream only on flush. logOf
 * attaches a handler to a class's java.util.logging logger, so a test can assert on the messages
 * logged after that call.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublisherTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private final List<String> log = new ArrayList<String>();

	/**
	 * The handler is never removed, and loggers are shared across the JVM. Handlers from earlier
	 * tests stay attached, but each writes to the list of its own test object, so a test sees only
	 * messages logged after its own logOf.
	 */
	private void logOf(Class<?> category)
	{
		Logger.getLogger(category.getName()).addHandler(new Handler()
		{
			public void publish(LogRecord record) { log.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		});
	}

	private VHost vhost()
	{
		new File(home.getRoot(), "applications/live").mkdirs();
		return new VHost(home.getRoot().getPath());
	}

	@Test
	public void createInstanceAndClose()
	{
		VHost vhost = vhost();
		// Without an instance name the default instance _definst_ is used; the third argument
		// names another instance.
		Publisher publisher = Publisher.createInstance(vhost, "live");
		IApplicationInstance appInstance = publisher.getAppInstance();
		assertEquals("_definst_", appInstance.getName());
		assertEquals("other", Publisher.createInstance(vhost, "live", "other").getAppInstance().getName());
		// The publisher made from the application instance joins that same instance, which
		// therefore lists two publishers; the one in "other" does not count.
		Publisher second = Publisher.createInstance(appInstance);
		assertEquals(2, appInstance.getPublishers().size());
		publisher.publish("a");
		// close detaches the stream and takes the publisher off its instance's list, leaving only
		// second.
		publisher.close();
		assertNull(publisher.getStream());
		assertEquals(1, appInstance.getPublishers().size());
		assertSame(second, appInstance.getPublishers().get(0));

		logOf(ModuleCore.class);
		// For an application without a folder, createInstance gives null, and the ModuleCore
		// logger reports the missing path.
		assertNull(Publisher.createInstance(vhost, "missing"));
		assertTrue(log.get(0).contains("applications/missing"));
	}

	@Test
	public void publishModesAndNames()
	{
		VHost vhost = vhost();
		Publisher publisher = Publisher.createInstance(vhost, "live");
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		// Setting the stream type alone does not turn recording on.
		publisher.setStreamType("record");
		publisher.publish("a");
		IMediaStream stream = publisher.getStream();
		assertEquals("record", stream.getStreamType());
		assertFalse(stream.isRecord());
		assertSame(stream, streams.getStream("a"));
		// Each further publish keeps the same stream object. The mode is matched regardless of
		// case, append adds appending to recording, and a later record clears append again.
		publisher.publish("b", "RECORD");
		assertTrue(stream.isRecord() && !stream.isAppend());
		publisher.publish("c", "append");
		assertTrue(stream.isRecord() && stream.isAppend());
		publisher.publish("d", "record");
		assertTrue(stream.isRecord() && !stream.isAppend());

		logOf(Publisher.class);
		Publisher second = Publisher.createInstance(vhost, "live");
		// Publishing a name held by another publisher is logged but still goes ahead: the map then
		// holds the second publisher's stream under d, and unpublish removes it.
		second.publish("d");
		assertTrue(log.contains("Publisher.publish: Stream name already in use: d"));
		assertSame(second.getStream(), streams.getStream("d"));
		second.unpublish();
		assertNull(streams.getStream("d"));
	}

	@Test
	public void dataBecomesPackets()
	{
		Publisher publisher = Publisher.createInstance(vhost(), "live");
		logOf(Publisher.class);
		publisher.addVideoData(new byte[] {1}, 5);
		// Data added before publish is dropped, and only this message is logged.
		assertEquals("Publisher.addVideoData: Stream is null (missing call to publish)", log.get(0));

		publisher.publish("a");
		byte[] data = {1, 2, 3, 4};
		// Offset 1 and length 2 of {1,2,3,4} give {2,3} at 40 ms; the audio call with length 3
		// takes {1,2,3}, and the data call makes a type 18 packet of the whole array.
		publisher.addVideoData(data, 1, 2, 40);
		publisher.addAudioData(data, 3, 20);
		publisher.addDataData(data, 10);
		// startVideoData declares a 3-byte frame at 30 ms, which the two incremental calls fill
		// with {1} and then {2,3}. The 2-byte audio frame at -5 ms gets {3,4}.
		publisher.startVideoData(3, 30);
		publisher.addVideoDataInc(data, 0, 1);
		publisher.addVideoDataInc(data, 1, 2);
		publisher.startAudioData(2, -5);
		publisher.addAudioDataInc(data, 2, 2);
		// Nothing reaches the stream until flush; the packets then arrive in the order they were
		// added, not sorted by timecode, and the negative timecode is kept.
		assertTrue(publisher.getStream().getPackets().isEmpty());
		publisher.flush();
		List<AMFPacket> packets = publisher.getStream().getPackets();
		int[] types = {9, 8, 18, 9, 8};
		long[] timecodes = {40, 20, 10, 30, -5};
		byte[][] bodies = {{2, 3}, {1, 2, 3}, data, {1, 2, 3}, {3, 4}};
		assertEquals(5, packets.size());
		for (int i = 0; i < 5; i++)
		{
			assertEquals(types[i], packets.get(i).getType());
			assertEquals(timecodes[i], packets.get(i).getAbsTimecode());
			assertArrayEquals(bodies[i], packets.get(i).getData());
		}
		// The maximum is the largest timecode given, 40, not the last one, -5.
		assertEquals(40, publisher.getMaxTimecode());
	}
}
