// Stand-in for the server's virtual host: an application exists when HOME/applications/NAME does.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VHost implements IVHost
{
	private final String home;
	private final WMSReadWriteLock applicationLock = new WMSReadWriteLock();
	private final Map<String, IApplication> applications = new HashMap<String, IApplication>();
	private final HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private final Map<String, String> mediaReaders = new HashMap<String, String>();

	public VHost(String home)
	{
		this.home = home;
		mediaReaders.put("flvcupertino", "com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderFLVCupertino");
	}

	public WMSReadWriteLock getApplicationLock() { return applicationLock; }

	public synchronized IApplication getApplication(String name)
	{
		if (!new File(home, "applications/" + name).isDirectory())
			return null;
		IApplication application = applications.get(name);
		if (application == null)
			applications.put(name, application = new Application(this, name));
		return application;
	}

	public HTTPStreamerContext getHTTPStreamerContext() { return httpStreamerContext; }

	public Map<String, String> getMediaReaders() { return mediaReaders; }

	public String getHomePath() { return home; }
}
