// Stand-in for the server's module event dispatcher: logs the events it is sent.
package com.lanteza.wms.module;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ModuleFunctions
{
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] encKey)
	{
		WMSLoggerFactory.getLogger(ModuleFunctions.class).info("onHTTPCupertinoEncryptionKeyCreateVOD: " + httpSession);
	}
}
