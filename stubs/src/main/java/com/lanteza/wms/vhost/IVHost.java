// Stand-in for the server's virtual host.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public interface IVHost
{
	WMSReadWriteLock getApplicationLock();

	IApplication getApplication(String name);

	HTTPStreamerContext getHTTPStreamerContext();

	Map<String, String> getMediaReaders();

	String getHomePath();
}
