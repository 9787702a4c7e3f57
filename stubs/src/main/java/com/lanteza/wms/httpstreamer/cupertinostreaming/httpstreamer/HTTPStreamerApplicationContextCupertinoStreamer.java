// Stand-in for the server's HLS application context: VOD listener events are logged.
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerApplicationContextCupertinoStreamer implements IHTTPStreamerApplicationContext
{
	private final IApplicationInstance appInstance;
	private final WMSProperties properties = new WMSProperties();

	public HTTPStreamerApplicationContextCupertinoStreamer(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public WMSProperties getProperties() { return properties; }

	public IApplicationInstance getAppInstance() { return appInstance; }

	public void notifyVODListenerOnFillChunkStart(Object index, Object indexItem, Object chunk, boolean sendAllPackets)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).info("onFillChunkStart: " + chunk);
	}

	public void notifyVODListenerOnFillChunkEnd(Object index, Object indexItem, Object chunk, boolean sendAllPackets)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).info("onFillChunkEnd: " + chunk);
	}
}
