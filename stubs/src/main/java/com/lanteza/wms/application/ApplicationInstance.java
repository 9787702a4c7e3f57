// Stand-in for the server's application instance; its content lies in HOME/content.
package com.lanteza.wms.application;

import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationInstance implements IApplicationInstance
{
	private final IVHost vhost;
	private final IApplication application;
	private final String name;
	private final List<Publisher> publishers = new ArrayList<Publisher>();
	private final MediaStreamMap streams = new MediaStreamMap(this);
	private final WMSProperties properties = new WMSProperties();
	private final ModuleFunctions modFunctions = new ModuleFunctions();

	public ApplicationInstance(IVHost vhost, IApplication application, String name)
	{
		this.vhost = vhost;
		this.application = application;
		this.name = name;
	}

	public void addPublisher(Publisher publisher) { publishers.add(publisher); }

	public void removePublisher(Publisher publisher) { publishers.remove(publisher); }

	public List<Publisher> getPublishers() { return publishers; }

	public MediaStreamMap getStreams() { return streams; }

	public IVHost getVHost() { return vhost; }

	public String getName() { return name; }

	public IApplication getApplication() { return application; }

	public WMSProperties getProperties() { return properties; }

	public ModuleFunctions getModFunctions() { return modFunctions; }

	public String getStreamStoragePath() { return new File(vhost.getHomePath(), "content").getPath(); }
}
