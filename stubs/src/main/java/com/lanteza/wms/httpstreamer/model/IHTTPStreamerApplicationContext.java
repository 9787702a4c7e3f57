// Stand-in for the server's HTTP streamer application context.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface IHTTPStreamerApplicationContext
{
	WMSProperties getProperties();

	IApplicationInstance getAppInstance();
}
