// Stand-in for the server's stream map: streams by source, published streams by name, DVR stores.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private final IApplicationInstance appInstance;
	private final Map<Integer, IMediaStream> streams = new HashMap<Integer, IMediaStream>();
	private final Map<String, IMediaStream> published = new HashMap<String, IMediaStream>();
	private final Map<String, DvrStore> dvrStores = new HashMap<String, DvrStore>();
	private int nextStreamIndex = 1;

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance() { return appInstance; }

	public IVHost getVHost() { return appInstance.getVHost(); }

	public synchronized int getNextStreamIndex() { return nextStreamIndex++; }

	public synchronized IMediaStream getStreamClientless(int src, String streamType)
	{
		IMediaStream stream = new MediaStream(streamType);
		stream.init(this, src, new WMSProperties());
		streams.put(src, stream);
		return stream;
	}

	public synchronized IMediaStream getStream(String name) { return published.get(name); }

	public synchronized void notifyPlayPublish(IMediaStream stream) { published.put(stream.getName(), stream); }

	public synchronized void notifyPlayUnpublish(IMediaStream stream)
	{
		if (published.get(stream.getName()) == stream)
			published.remove(stream.getName());
	}

	public synchronized void removeStream(int src) { streams.remove(src); }

	public synchronized DvrStore getDvrStore(String name, boolean create)
	{
		if (create && !dvrStores.containsKey(name))
			dvrStores.put(name, new DvrStore());
		return dvrStores.get(name);
	}
}
