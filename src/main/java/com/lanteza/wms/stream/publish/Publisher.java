/*
 * Lets server-side code push audio, video and data packets into a stream of an application
 * instance without a client connection. A static factory builds a Publisher and adds it to the
 * application instance while holding the vhost's application write lock, and close() removes it
 * again under the same lock. A call to publish creates a clientless stream on first use and starts
 * it (live, record or append), after which the add and start methods feed it timestamped packets.
 * Access to the stream and to maxTimecode goes through the private lock object, so publishing,
 * feeding and closing from different threads run one at a time.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Targets the instance named "_definst_".
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, "_definst_");
	}

	/**
	 * Returns null when the application is missing (warning logged), when the instance is not
	 * found, or when an exception is thrown (error logged). The write lock is released in finally,
	 * including on the early return from catch.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String applicationInstanceName)
	{
		Publisher publisher = null;
		IApplication retApp = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			retApp = vhost.getApplication(applicationName);
			if(retApp != null)
				appInstance = retApp.getAppInstance(applicationInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn("Application folder ([install-location]/applications/"+applicationName+") is missing");

			if(appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Publisher.createInstance: "+e.toString());
			return publisher;
		}
		finally
		{
			applicationLock.writeLock().unlock();			
		}
		
		return publisher;
	}

	/**
	 * Skips any lookup and takes the write lock from the given instance's vhost before adding the
	 * new publisher to that instance.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			if(appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Publisher.createInstance: "+e.toString());
			return publisher;
		}
		finally
		{
			applicationLock.writeLock().unlock();			
		}
		
		return publisher;
	}
	
	/**
	 * Passed to the stream through setExt on every publish that has a name; the default is "flv".
	 */
	private String fileExtension = "flv";		
	private IMediaStream stream = null;
	/**
	 * Read only when publish creates the stream, so a change takes effect only after close has
	 * cleared the stream.
	 */
	private String streamType = "live";
	private IApplicationInstance appInstance = null;
	/**
	 * Guards stream and maxTimecode for every method that reads or writes them.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode passed to any method that takes one, and publish never resets it. For
	 * example, video at 1000 and then audio at 980 leaves it at 1000.
	 */
	private long maxTimecode = 0;
	
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}
		
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Publishes live, so nothing is recorded or appended.
	 */
	public void publish(String streamName)
	{
		publish(streamName, "live");
	}

	public String getFileExtension()
	{
		return fileExtension;
	}
	
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	/**
	 * Acts only on streams that implement IMediaStreamTimecodeControl. It is called only from the
	 * unpublish branch, where the caller already holds lock.
	 */
	private void resetStreamTimecodes()
	{
		if(stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug("Publisher.resetStreamTimecodes: ");
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	/**
	 * A null name sends publish down its unpublish branch. The stream object is kept, so a later
	 * publish reuses it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	public void publish(String streamName, String mode)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if(appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.publish: Application instance not defined");
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();
			
			// The first publish or unpublish gets a stream from the instance's map at the next
			// free index, using streamType.
			if(stream == null)
			{
				this.stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
				stream.setMergeOnMetadata(false);
				WMSLoggerFactory.getLogger(null).info(null, stream, "stream", "create", 200, null);
			}
			
			// Listeners and log entries read stream.getName() before any later publish renames the
			// stream. Timecodes are reset last, after both sets of listeners have been notified.
			if(streamName == null)
			{
				stream.close();
				stream.publish();
				stream.stopPublishing();
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				if(stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, "stream", "recordstop", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, "stream", "unpublish", 200, stream.getName());
				streams.notifyPlayUnpublish(stream);
				resetStreamTimecodes();
			}
			else
			{
				boolean bRecord = false;
				// Only "append" turns append on, so publish("a","append") followed by
				// publish("b","record") records "b" fresh. A null mode means no recording.
				boolean bAppend = false;
				// Mode matching ignores case. "RECORD" gives record without append, "Append" gives
				// both, and "live" or any other string gives neither.
				if(mode != null)
				{
					if( mode.compareToIgnoreCase("record")==0 || mode.compareToIgnoreCase("append")==0)
						bRecord = true;
					if( mode.compareToIgnoreCase("append")==0 )
						bAppend = true;
				}
				// A duplicate name only logs a warning, and this stream is still published under
				// that name.
				IMediaStream anotherStream = streams.getStream(streamName);
				if(anotherStream != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn("Publisher.publish: Stream name already in use: "+streamName);
	
				// All stream fields are set before startPublishing. The query string is cleared on
				// each publish.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(bRecord);
				stream.setAppend(bAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr("");
				stream.startPublishing();				

				// Play listeners and then action listeners are notified only after
				// startPublishing, so they see a stream that is already running.
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, bRecord, bAppend);

				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, "stream", "publish", 200, streamName);
				if(bRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, "stream", "record", 200, streamName);
			}
		}
	}
	
	public void addVideoData(byte[] byteBuffer, long timecode)
	{
		addVideoData(byteBuffer, 0, byteBuffer.length, timecode);
	}
	
	public void addVideoData(byte[] byteBuffer, int length, long timecode)
	{
		addVideoData(byteBuffer, 0, length, timecode);
	}
	
	/**
	 * Sets the timecode and size, starts the packet and appends length bytes from offset, all in
	 * one step. The shorter overloads use offset 0 and default to the whole array.
	 */
	public void addVideoData(byte[] byteBuffer, int offset, int length, long timecode)
	{
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.addVideoData: Stream is null (missing call to publish)");
				return;
			}

			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(byteBuffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
		}
	}	

	/**
	 * First half of a split write: it declares the size and timecode of the frame. addVideoDataInc
	 * then supplies the bytes. For example, a 3000-byte frame can be fed as startVideoData(3000,
	 * tc) followed by two addVideoDataInc calls of 1500 bytes each.
	 */
	public void startVideoData(int length, long timecode)
	{
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("startVideoData: Stream is null (missing call to publish)");
				return;
			}

			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
		}
	}
	
	/**
	 * Appends to the packet opened by startVideoData without touching the timecode or maxTimecode.
	 */
	public void addVideoDataInc(byte[] byteBuffer, int offset, int length)
	{
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.addVideoData: Stream is null (missing call to publish)");
				return;
			}

			stream.addVideoData(byteBuffer, offset, length);
		}
	}	
	
	/**
	 * Audio counterpart of startVideoData; it pairs with addAudioDataInc.
	 */
	public void startAudioData(int length, long timecode)
	{		
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.startAudioData: Stream is null (missing call to publish)");
				return;
			}

			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
		}
	}	
	
	/**
	 * Appends to the packet opened by startAudioData.
	 */
	public void addAudioDataInc(byte[] byteBuffer, int offset, int length)
	{
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.addAudioData: Stream is null (missing call to publish)");
				return;
			}

			stream.addAudioData(byteBuffer, offset, length);
		}
	}
	
	public void addAudioData(byte[] byteBuffer, long timecode)
	{
		addAudioData(byteBuffer, 0, byteBuffer.length, timecode);
	}
	
	public void addAudioData(byte[] byteBuffer, int length, long timecode)
	{
		addAudioData(byteBuffer, 0, length, timecode);
	}	
	
	/**
	 * Single-call audio packet: timecode, size, packet start and bytes, in the same order as
	 * addVideoData.
	 */
	public void addAudioData(byte[] byteBuffer, int offset, int length, long timecode)
	{		
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.addAudioData: Stream is null (missing call to publish)");
				return;
			}

			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(byteBuffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
		}
	}
	
	public void addDataData(byte[] byteBuffer, long timecode)
	{
		addDataData(byteBuffer, 0, byteBuffer.length, timecode);
	}
	
	public void addDataData(byte[] byteBuffer, int length, long timecode)
	{
		addDataData(byteBuffer, 0, length, timecode);
	}
	
	public void addDataData(byte[] byteBuffer, int offset, int length, long timecode)
	{
		synchronized(lock)
		{
			if(stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("Publisher.addDataData: Stream is null (missing call to publish)");
				return;
			}

			// A fixed data type is set before every data packet, followed by the same timecode,
			// size, start and add sequence used for audio and video.
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(byteBuffer, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
		}

	}
	
	/**
	 * Does nothing if no stream exists yet or close has already run.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if(stream != null)
				stream.flush();
		}
	}
	
	/**
	 * Removes the stream from the instance's map by its source and clears the field. After that,
	 * add calls log an error and return, and a later publish would create a new stream. The stream
	 * lock is released before the vhost write lock is taken to remove this publisher from the
	 * instance.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if(stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if(appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				stream = null;
			}
		}
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error("Publisher.createInstance: "+e.toString());
			return;
		}
		finally
		{
			applicationLock.writeLock().unlock();			
		}
	}
	
	/**
	 * Returns 0 if no timestamped packet has been fed.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
}
