// Stand-in for the server's application instance.
package com.lanteza.wms.application;

import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplicationInstance
{
	void addPublisher(Publisher publisher);

	void removePublisher(Publisher publisher);

	List<Publisher> getPublishers();

	MediaStreamMap getStreams();

	IVHost getVHost();

	String getName();

	IApplication getApplication();

	WMSProperties getProperties();

	ModuleFunctions getModFunctions();

	String getStreamStoragePath();
}
